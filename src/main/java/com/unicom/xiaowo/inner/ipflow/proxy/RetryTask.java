/*
 * Delayed job that retryAuth posts: it logs the current attempt count and then runs checkToken
 * again.
 */
package com.unicom.xiaowo.inner.ipflow.proxy;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;

final class RetryTask implements Runnable {

	@Override
	public void run() {
		WoLog.logDebug("retry to req auth at " + WebViewProxy.retryCount);
		WebViewProxy.checkToken();
	}

}
