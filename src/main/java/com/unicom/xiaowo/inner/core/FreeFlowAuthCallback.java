/*
 * Handles the data returned by an address request. Code 0 with non-empty data saves the raw JSON,
 * the primary and secondary host:port strings and the fetch time in userConfig. Without autoStart
 * it then clears the static timeoutFlag and posts proxy state 0. Empty data, parse failures and
 * codes 5, 8 and 9999 are sent to retryWithDelay with 1018 or 1013. Other codes are ignored.
 */
package com.unicom.xiaowo.inner.core;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.callback.DataCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.response.StatusResponse;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils;

import org.json.JSONObject;

class FreeFlowAuthCallback implements DataCallback {
    final SdkResult callback;
    final IpFlowSys owner;
    final long taskId;

    FreeFlowAuthCallback(IpFlowSys ipFlowSys, SdkResult result, long taskId) {
        owner = ipFlowSys;
        callback = result;
        this.taskId = taskId;
    }

    @Override
    public void onData(int code, StatusResponse status) {
        switch (code) {
            case 0:
                try {
                    if (status == null || TextUtils.isEmpty(status.getData())) {
                        // Empty data is treated like a parse failure and goes through the same
                        // 1018 delayed retry.
                        owner.retryWithDelay(callback, 1018, "\u514d\u6d41\u9274\u6743\u5f02\u5e38", taskId);
                        return;
                    }
                    JSONObject obj = new JSONObject(status.getData());
                    // The raw auth JSON is stored first. parseIpPort indexes 1 and 2 pick primary
                    // and secondary, and elements 0 and 1 of each are joined as host:port.
                    owner.userConfig.setSrvUrlList(obj.toString());
                    String[] primary = StreamUtils.parseIpPort(obj.toString(), 1, 1);
                    String[] secondary = StreamUtils.parseIpPort(obj.toString(), 2, 1);
                    owner.userConfig.setTcpInfo(primary[0] + ":" + primary[1]);
                    owner.userConfig.setHttpInfo(secondary[0] + ":" + secondary[1]);
                    owner.userConfig.setGetAddressTime(System.currentTimeMillis());
                    // When autoStart is true the values are saved but no proxy state is posted.
                    if (!owner.autoStart) {
                        // FreeFlowOpenCallback sets this static flag to true before making the
                        // same postProxyState call; here it is set to false.
                        IpFlowSys.timeoutFlag = false;
                        owner.postProxyState(owner.context, 0, callback, taskId);
                        return;
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Catches JSON errors and a parse result shorter than two elements alike.
                    owner.retryWithDelay(callback, 1018, "\u514d\u6d41\u9274\u6743\u5f02\u5e38", taskId);
                    return;
                }
            case 5:
            case 8:
            case 9999:
                owner.retryWithDelay(callback, 1013, "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef", taskId);
                return;
            // Any other code is ignored, with no retry and no callback.
            default:
                return;
        }
    }
}
