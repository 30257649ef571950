/*
 * Builds and posts analytics log records. sendLog merges device and stored SDK values from
 * buildCommonParams with the fields of one LogEvent into a single JSON object. It then sends that
 * object as a raw POST body to a collector whose host depends on the stored debug mode. The
 * ConfigStore made in the constructor supplies the user, app and SIM identifiers and the debug
 * flag, so the values stored at send time decide what is reported. Failures are only logged and
 * the caller gets no result; the reply goes to LogResponseHandler.
 */
package com.unicom.xiaowo.inner.ipflow.log;

import android.content.Context;

import com.unicom.xiaowo.inner.ipflow.http.HttpManager;
import com.unicom.xiaowo.inner.ipflow.http.HttpRequester;
import com.unicom.xiaowo.inner.ipflow.log.common.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.response.LogEvent;
import com.unicom.xiaowo.inner.ipflow.tools.DeviceInfo;

import org.json.JSONObject;

public class LogReporter {

    /**
     * Queried on each send rather than cached, so the identifiers and debug mode reflect what is
     * stored at that moment.
     */
    private ConfigStore configStore;

    public LogReporter(final Context context) {
        configStore = new ConfigStore(context);
    }

    /**
     * @param context
     * @param logEvent
     * @param logType 日志类型，拼接在上报地址后
     */
    public void sendLog(final Context context, final LogEvent logEvent, final String logType){

        JSONObject params = buildCommonParams(context);

        // One try covers every put. If any getter or put throws, for example on a null logEvent,
        // the remaining fields are skipped, but the partial params are still sent below. Under
        // org.json rules, putting a null value removes that key, so null event fields are left out
        // rather than sent as null.
        try {
            params.put("openType", logEvent.getOpenType());
            params.put("isFirst", logEvent.getIsFirst());
            params.put("pushID", logEvent.getPushId());
            params.put("visitType", logEvent.getVisitType());
            params.put("buttonClick", logEvent.getButtonClick());
            params.put("name", logEvent.getName());

            params.put("clickEvent", logEvent.getClickEvent());

            params.put("mainType", logEvent.getMainType());
            params.put("loadingType", logEvent.getLoadingType());
            params.put("isFreePackage", logEvent.getIsFreePackage());
            params.put("isSuccess", logEvent.getIsSuccess());
            params.put("isAutoLogin", logEvent.getIsAutoLogin());
            params.put("isAutoGet", logEvent.getIsAutoGet());

            params.put("ext1", logEvent.getExt1());
            params.put("ext2", logEvent.getExt2());
            params.put("ext3", logEvent.getExt3());
            params.put("ext4", logEvent.getExt4());
            params.put("ext5", logEvent.getExt5());
            params.put("ext6", logEvent.getExt6());
            params.put("ext7", logEvent.getExt7());
            params.put("ext8", logEvent.getExt8());
            params.put("isCache", logEvent.getIsCache());
        } catch (Exception e) {
            WoLog.logError("sendLog catch error, errorMsg:" + (e != null ? e.getMessage() : ""));
        }
        WoLog.logDebug("sendLog, param:" + params.toString());
        try {
            String url;
            // Debug mode 1 selects the test collector. Any other value, including the 0 returned
            // when the mode is unset, selects the production one. logType becomes the last path
            // segment.
            if(configStore.getDebugMode() == 1) {
                url = "http://203.0.113.12:8060/logserver/woflow/" + logType;
            } else {
                url = "http://logserver.example:8061/logserver/woflow/" + logType;
            }
            HttpManager httpManager = new HttpManager(new HttpRequester());
            httpManager.sendRawRequest(url, "POST", params.toString(), new LogResponseHandler(this));
        } catch (Exception e) {
            WoLog.logError("sendLog catch error, errorMsg:" + (e != null ? e.getMessage() : ""));
        }
    }
    /**
     * 构建公共参数
     *
     * @return
     */
    private JSONObject buildCommonParams(Context context) {
        JSONObject data = new JSONObject();
        try {
            data.put("androidOS", DeviceInfo.getOsVersion());
            data.put("networkType", DeviceInfo.getNetworkType(context).equals("3/4G") ? "0" : "1"); // 3/4G：0， 其他网络：1
            data.put("userCode", configStore.getPhoneNumNotEncry());
            data.put("cpid", configStore.getCpid());
            data.put("appid", configStore.getAppid());
            data.put("imei", DeviceInfo.getImei(context));
            data.put("logtype", 1);
            data.put("UA", "");
            data.put("imsi", configStore.getImsi1());
            data.put("reqTime", DeviceInfo.getCurrentTimestamp());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

}
