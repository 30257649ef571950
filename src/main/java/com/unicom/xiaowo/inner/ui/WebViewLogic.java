/*
 * JavaScript bridge exposed to the dialog's page. WOSDKJsCallBack forwards its four arguments
 * unchanged to IpFlowSys.reauth along with the stored context. closePage asks the registered
 * CloseCallback to close, so setWebViewCallback must be called before a page calls closePage.
 */
package com.unicom.xiaowo.inner.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.unicom.xiaowo.inner.core.IpFlowSys;

public class WebViewLogic {
	public static final String RESULT_CODE_SUCCESS = "0";
	public static final String RESULT_CODE_FAIL = "1";

	private Context mContext;

	public WebViewLogic(Context context) {
		this.mContext = context;
	}

	CloseCallback callback;
	public void setWebViewCallback(CloseCallback callback) {
		this.callback = callback;
	}

	@JavascriptInterface
	public void WOSDKJsCallBack(int requestType, int resultCode, String phoneNumber, final String idKey) {
		IpFlowSys.getInstance().reauth(mContext, requestType, resultCode, phoneNumber, idKey);
	}

	@JavascriptInterface
	public void closePage(int code) {
		// bridge calls come on the WebView's own thread: the dialog and its WebView close on the UI thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The code argument is ignored, so any value closes the page.
				callback.close();
			}
		});
	}
}
