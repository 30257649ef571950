/*
 * Parses a phone-number lookup response from the "one_key_reg" object. A missing object, a
 * non-empty err_cd, an empty user_acct, a number not 11 characters long, a JSON error or an HTTP
 * failure each fall back to FlowRequests.getPhoneNumberByNetInfo with the same callback. On
 * success it reports 9998, stores the plain and encrypted number, clears the cached order data and
 * calls buildUrlForAction for the task.
 */
package com.unicom.xiaowo.inner.core;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.unicom.xiaowo.inner.ipflow.http.ResponseHandler;
import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.request.FlowRequests;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class PhoneNumberHandler extends ResponseHandler {
    final IpFlowSys owner;
    final StringCallback stringCallback;
    final long taskId;

    PhoneNumberHandler(IpFlowSys ipFlowSys, Looper looper, StringCallback callback, long taskId) {
        super(looper);
        owner = ipFlowSys;
        stringCallback = callback;
        this.taskId = taskId;
    }

    @Override
    public void onResult(int statusCode, Header[] headers, String response) {
        try {
            JSONObject data = new JSONObject(response).optJSONObject("one_key_reg");
            // optString returns an empty string when err_cd is absent, so a missing field counts
            // as no error.
            if (data == null || !TextUtils.isEmpty(data.optString("err_cd"))) {
                FlowRequests.getPhoneNumberByNetInfo(owner.context, stringCallback);
            } else if (TextUtils.isEmpty(data.getString("user_acct"))) {
                FlowRequests.getPhoneNumberByNetInfo(owner.context, stringCallback);
            } else {
                // The owner's phoneNumber is set before the length check, so a rejected number
                // stays in the field while the fallback runs.
                owner.phoneNumber = data.getString("user_acct");
                WoLog.logDebug("PhoneNumber:" + owner.phoneNumber);
                // Example: a 10-digit value such as "1381234567" fails this check and triggers the
                // fallback lookup.
                if (owner.phoneNumber.length() != 11) {
                    FlowRequests.getPhoneNumberByNetInfo(owner.context, stringCallback);
                    return;
                }
                owner.dispatchResult(9998, "\u83b7\u53d6\u624b\u673a\u53f7\u7801\u6210\u529f\uff0c\u5e76\u7f13\u5b58\u624b\u673a\u53f7\u7801\uff1a" + owner.phoneNumber, false, -1, null, taskId);
                owner.userConfig.setPhoneNumNotEncry(owner.phoneNumber);
                owner.userConfig.setPhoneNumEncry(owner.encryptPhone(owner.context, owner.phoneNumber));
                // A new number clears the cached order info and cache values, with zero times, so
                // nothing cached for an earlier number remains when buildUrlForAction runs.
                owner.userConfig.setFlowOrder("");
                owner.userConfig.setFlowOrderSaveTime(0L);
                owner.userConfig.setCanOrderInfo("");
                owner.userConfig.setCanOrderInfoSaveTime(0L);
                owner.buildUrlForAction(taskId);
            }
        } catch (JSONException e) {
            // A malformed body is only logged, then the same fallback is used as for HTTP failure.
            Log.e("IpFlowSys", "getPhoneNumber catch JSONException e:" + e.getMessage());
            FlowRequests.getPhoneNumberByNetInfo(owner.context, stringCallback);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
        // Any HTTP failure, whatever its status code, goes straight to the fallback.
        FlowRequests.getPhoneNumberByNetInfo(owner.context, stringCallback);
    }
}
