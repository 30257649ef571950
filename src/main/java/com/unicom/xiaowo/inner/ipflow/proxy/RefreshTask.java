/*
 * Periodic timer job that resets the retry counter and then runs checkToken if a config exists.
 */
package com.unicom.xiaowo.inner.ipflow.proxy;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	@Override
	public void run() {
		WebViewProxy.retryCount = 0;
		if (WebViewProxy.authInfo != null)
		WebViewProxy.checkToken();
	}
}
