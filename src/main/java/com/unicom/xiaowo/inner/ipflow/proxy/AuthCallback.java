/*
 * Handles the reply to the token request that checkToken starts. On result 0 it stores the token
 * and its request time from the JSON data into the shared config, then refreshes the WebViews. A
 * parse error, or a result of 5, 8 or 9999, asks retryAuth for a delayed retry.
 */
package com.unicom.xiaowo.inner.ipflow.proxy;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.callback.ResultCallback;
import com.unicom.xiaowo.inner.ipflow.response.AuthResponse;

import org.json.JSONObject;

final class AuthCallback implements ResultCallback{
	
	@Override
	public void onResult(int result, AuthResponse authResult) {
		switch(result) {
		case 0:
			try {
				if (authResult != null && !TextUtils.isEmpty(authResult.getData())) {
					JSONObject jsonRet = new JSONObject(authResult.getData());
					// 保存token
					WebViewProxy.authInfo.setTokenInfo(jsonRet.getString("token"));
					WebViewProxy.authInfo.setLastGetTokenTime(jsonRet.getLong("lastReqTime"));

					// 调用refresh函数刷新UA和WebView请求
					WebViewProxy.refreshWebViews();
				}

			} catch (Exception e) {
				e.printStackTrace();
				
				WebViewProxy.retryAuth(null, 1017, "免流鉴权异常");
			}
			break;
		case 5:
		case 8:
		case 9999:
			WebViewProxy.retryAuth(null, 1013, "网络连接错误");
			break;
		}
	}
};
