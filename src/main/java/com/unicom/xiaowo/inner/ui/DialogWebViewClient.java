/*
 * Tracks one page load for WebViewDialog, switches between its WebView and its error layout, and
 * intercepts two callback URL schemes. onPageStarted sets pendingLoad, onReceivedError clears it,
 * and onPageFinished reads it to choose which view is visible.
 */
package com.unicom.xiaowo.inner.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

class DialogWebViewClient extends WebViewClient {
	final WebViewDialog dialog;

	DialogWebViewClient(final WebViewDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * True from the first onPageStarted until an error arrives; onPageFinished shows the page only
	 * while it holds, and the error layout otherwise.
	 */
	boolean pendingLoad = false;

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(TextUtils.isEmpty(url)) {
			return false;
		}
		String lowerUrl  = url.toLowerCase(Locale.ENGLISH);
		if(lowerUrl.startsWith("xiaowoordercheckcallback")) {
			return true;
		} else if(lowerUrl.startsWith("xiaowoclosecallback")) {
			dialog.dismiss();
			return true;
		}

		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (pendingLoad) {
			dialog.webView.setVisibility(View.VISIBLE);
			dialog.errorLayout.setVisibility(View.GONE);
		} else {
			dialog.webView.setVisibility(View.GONE);
			dialog.errorLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		pendingLoad = false;

		dialog.webView.setVisibility(View.GONE);
		dialog.errorLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(!pendingLoad) {
			view.loadUrl(url);
			pendingLoad = true;
		}
		super.onPageStarted(view, url, favicon);
	}
}
