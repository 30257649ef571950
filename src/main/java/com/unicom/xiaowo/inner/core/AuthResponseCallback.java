/*
 * Handles the outcome of an auth request made for one task. Code 0 parses the response JSON, saves
 * the token and last request time in the owner's userConfig, and overwrites the static AppConfig
 * host and ports. It then reports 9998 and refreshes the IP cache. Codes 1 and 2 log event
 * woflow0023 and report a code taken from the phone history. Code 3 and code 4 report their own
 * results, and code 4 also logs woflow0025. Codes 5, 8, 9999 and 10 go to retryOnError, and any
 * other code is dropped.
 */
package com.unicom.xiaowo.inner.core;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.callback.ResultCallback;
import com.unicom.xiaowo.inner.ipflow.config.AppConfig;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.response.AuthResponse;
import com.unicom.xiaowo.inner.ipflow.response.LogEvent;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils;

import org.json.JSONObject;

class AuthResponseCallback implements ResultCallback {
    final SdkResult callback;
    final IpFlowSys owner;
    /**
     * Compared with IpFlowSys.sequence to decide whether this response belongs to the current
     * session.
     */
    final long taskId;

    AuthResponseCallback(IpFlowSys ipFlowSys, long taskId, SdkResult result) {
        owner = ipFlowSys;
        this.taskId = taskId;
        callback = result;
    }

    @Override
    public void onResult(int code, AuthResponse response) {
        switch (code) {
            case 0:
                try {
                    // A null response or empty data returns at once: no dispatch, no retry, and
                    // the callback is never told.
                    if (response == null || TextUtils.isEmpty(response.getData())) {
                        return;
                    }
                    // getString and getLong throw if "token" or "lastReqTime" is missing; that
                    // exception is caught below and becomes a retry with 1019.
                    JSONObject obj = new JSONObject(response.getData());
                    owner.userConfig.setTokenInfo(obj.getString("token"));
                    owner.userConfig.setLastGetTokenTime(obj.getLong("lastReqTime"));
                    // Both calls pass 1 as the third argument; only the host of the primary pair
                    // is used, and the secondary host is ignored.
                    String[] primary = StreamUtils.parseIpPort(obj.toString(), 1, 1);
                    String[] secondary = StreamUtils.parseIpPort(obj.toString(), 2, 1);
                    // AppConfig fields are static, so these values replace the ones used by every
                    // later request.
                    AppConfig.downloadHost = primary[0];
                    AppConfig.portPrimary = primary[1];
                    AppConfig.portSecondary = secondary[1];
                    // Applies only to the current session, where taskId equals
                    // IpFlowSys.sequence. Execution still goes on to 9998 and refreshIpCache after
                    // finishSession.
                    if (owner.autoStart && taskId == IpFlowSys.sequence) {
                        owner.userConfig.setServiceInfo(0);
                        owner.dispatchResult(1016, "\u5f53\u524d\u72b6\u6001\u4e3aWIFI\uff0c\u5173\u95ed\u514d\u6d41\u5f00\u5173", true, 3, callback, taskId);
                        owner.finishSession();
                    }
                    owner.dispatchResult(9998, "\u83b7\u53d6cdn\u5730\u5740", false, -1, null, taskId);
                    owner.refreshIpCache(callback, taskId);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception lands here, including a parse result shorter than two
                    // elements, and is reported as 1019 through retryOnError.
                    owner.retryOnError(callback, 1019, "\u514d\u6d41\u9274\u6743\u5f02\u5e38", taskId);
                    return;
                }
            case 1:
            case 2:
                LogEvent event = new LogEvent();
                event.setEventCode("woflow0023");
                event.setResultCode("2");
                event.setEventName("WoFlowNoOrder");
                event.setAutoStart("" + owner.autoStart);
                owner.sendEvent(event);
                WoLog.logInfo("xiaowo:0023-2");
                // The result code comes from getPhoneNumberFromHistory rather than a fixed value.
                owner.dispatchResult(owner.getPhoneNumberFromHistory(), "\u65e0\u8ba2\u8d2d\u5173\u7cfb", true, 0, callback, taskId);
                return;
            case 3:
                owner.dispatchResult(1010, "\u8ba2\u8d2d\u5957\u9910\u6d41\u91cf\u5df2\u7528\u5b8c", true, -1, callback, taskId);
                return;
            case 4:
                LogEvent authEvent = new LogEvent();
                authEvent.setEventCode("woflow0025");
                authEvent.setResultCode("0");
                authEvent.setEventName("WoFlowNeedActive");
                authEvent.setAutoStart("" + owner.autoStart);
                owner.sendEvent(authEvent);
                WoLog.logInfo("xiaowo:0025-0");
                owner.dispatchResult(1005, "IDKEY\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6fc0\u6d3b", true, 2, callback, taskId);
                return;
            case 5:
            case 8:
            case 9999:
                // Codes 5, 8 and 9999 all share the 1013 retry path.
                owner.retryOnError(callback, 1013, "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef", taskId);
                return;
            case 10:
                owner.retryOnError(callback, 1019, "\u514d\u6d41\u9274\u6743\u5f02\u5e38", taskId);
                return;
            // Codes not listed, such as 6, 7 or 9, return without dispatching anything.
            default:
                return;
        }
    }
}
