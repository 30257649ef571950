/*
 * Full-screen dialog that shows one URL in a WebView, with an empty error layout in the same
 * container. onCreate builds the views and wires DialogWebViewClient, LogChromeClient and the
 * WebViewLogic bridge. show() then loads the stored URL, and reload() replaces it and loads again.
 * The two views are package-visible so that the web client can toggle them.
 */
package com.unicom.xiaowo.inner.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.unicom.xiaowo.inner.ipflow.log.common.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.proxy.WebViewProxy;

public class WebViewDialog extends Dialog {

	private Context context;
	private String url;
	WebView webView;
	private LinearLayout container;
	public ConfigStore config;
	LinearLayout errorLayout;

	private DialogWebViewClient webViewClient;
	private LogChromeClient chromeClient;
	private WebViewLogic jsBridge;
	private WebSettings settings;

	public WebViewDialog(Context context, String url) {
		this(context, android.R.style.Theme_Light, url);
	}

	public WebViewDialog(Context context, int themeId, String url) {
		super(context, themeId);
		this.context = context;
		this.url = url;
		config = new ConfigStore(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, because the platform rejects a
		// window feature that is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		container = new LinearLayout(context);
		LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
		);
		container.setLayoutParams(containerLp);

		webView = new WebView(context);
		// initWebView runs before the WebView is attached, so the clients, settings and bridge are
		// in place first; loading waits for show().
		initWebView();
		container.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		errorLayout = new LinearLayout(context);
		container.addView(errorLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Start with the page visible; DialogWebViewClient flips these two views after each load.
		webView.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);

		setContentView(container);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webViewClient = new DialogWebViewClient(this);
		chromeClient = new LogChromeClient(this);

		jsBridge = new WebViewLogic(context);
		jsBridge.setWebViewCallback(new DialogCloseCallback(this));

		// The cache is cleared at every creation, so each dialog fetches its page fresh.
		webView.clearCache(true);
		settings = webView.getSettings();

		settings.setUseWideViewPort(true);
		settings.setAllowFileAccess(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setPluginState(PluginState.ON);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		WebViewProxy.updateUserAgent(webView, config, true);

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		// Page scripts reach WebViewLogic as window.xiaowo; its closePage ends in dismiss()
		// through DialogCloseCallback.
		webView.addJavascriptInterface(jsBridge, "xiaowo");

		webView.setOnLongClickListener(new ConsumeLongClickListener(this));
	}

	@Override
	public void show() {
		super.show();
		WoLog.logDebug("WebViewDialog show");
		// A failure to load is only printed, and the dialog stays shown.
		try {
			webView.loadUrl(getUrl());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss() {
		// Destroys the WebView before broadcasting and closing; both the close scheme and the
		// bridge end up here.
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
		}

		Intent intent = new Intent("com.ss.android.article.news.woproxy");
		intent.putExtra("dialog", "dismiss");
		context.sendBroadcast(intent);

		super.dismiss();
	}

	public void onCloseRequested() {

	}

	public void reload(String url) {
		WoLog.logDebug("WebViewDialog reload");
		// Stores the new URL first, so a later show() loads it too.
		setUrl(url);
		try {
			WebViewProxy.updateUserAgent(webView, config, true);
			webView.loadUrl(getUrl());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Refreshes only the user agent, and does nothing before onCreate has created the WebView.
	 */
	public void bindWebView() {
		if(webView != null) {
			WebViewProxy.updateUserAgent(webView, config, true);
		}
	}
}
