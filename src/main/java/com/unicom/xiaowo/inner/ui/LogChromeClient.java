/*
 * Chrome client for WebViewDialog that only logs each received page title under the tag
 * WebViewDialog, keeping the default title handling.
 */
package com.unicom.xiaowo.inner.ui;

import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class LogChromeClient extends WebChromeClient {
	final WebViewDialog dialog;

	LogChromeClient(final WebViewDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		Log.d("WebViewDialog", "onReceivedTitle() push:"+title);
	}
}
