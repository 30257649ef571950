/*
 * Persists SDK state as string key/value pairs through SdkStatusAdapter, encrypting each value
 * with CryptoUtils before writing and decrypting it on read. Each setter pairs with a getter on
 * the same key. Getters map a missing or undecryptable value to a default (empty string, 0 or -1),
 * so callers cannot tell an unset value from a failed decrypt. Setters return true whatever
 * happens in storage or encryption. Changing the debug mode also switches logging and wipes most
 * stored values through resetDefaults, so identifiers stored before that change are lost.
 */
package com.unicom.xiaowo.inner.ipflow.log.common;

import android.content.Context;
import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.storage.SdkStatusAdapter;
import com.unicom.xiaowo.inner.ipflow.tools.crypto.CryptoUtils;

/**
 * 工具类，用于存储状态值
 */
public class ConfigStore {

    /**
     * Backing store for every key below. The key strings are the persisted names, so renaming one
     * leaves earlier values unreadable.
     */
    private SdkStatusAdapter sdkStatusAdapter;
    private WoLog log;

    public ConfigStore(Context context) {
        sdkStatusAdapter = SdkStatusAdapter.getInstance(context);
        // Order matters: sdkStatusAdapter must be assigned before getDebugMode reads it.
        // WoLog.getInstance uses the stored flag only when it first creates the singleton; later
        // constructions get the existing instance and leave logging unchanged.
        log = WoLog.getInstance(getDebugMode() == 1);
    }


    /**
     * If encryption throws, readValue yields an empty string and that is stored instead, while
     * true is still returned.
     */
    public boolean setCpid(String cpid) {
        sdkStatusAdapter.updateStatus2("cpid", readValue(cpid, 0));
        return true;
    }

    public String getCpid() {
        // An unset key and a failed decrypt both come back empty, so both return "".
        String cpid = readValue(sdkStatusAdapter.queryStatus2("cpid"), 1);
        if (TextUtils.isEmpty(cpid))
            return "";
        else
            return cpid;
    }

    public boolean setAppid(String appid) {
        sdkStatusAdapter.updateStatus2("appid", readValue(appid, 0));
        return true;
    }

    public String getAppid() {
        String appid = readValue(sdkStatusAdapter.queryStatus2("appid"), 1);

        if (TextUtils.isEmpty(appid)) {
            return "";
        } else {
            return appid;
        }
    }

    public boolean setEntrcyKey(String entrcyKey) {
        sdkStatusAdapter.updateStatus2("entrcy_key", readValue(entrcyKey, 0));
        return true;
    }

    public String getEntrcyKey() {
        String entrcyKey = readValue(sdkStatusAdapter.queryStatus2("entrcy_key"), 1);
        if (TextUtils.isEmpty(entrcyKey)) {
            return "";
        } else {
            return entrcyKey;
        }
    }

    /**
     * Holds the plain phone number that LogReporter sends as userCode. Only the stored copy is
     * encrypted by readValue.
     */
    public boolean setPhoneNumNotEncry(String phoneNum) {
        sdkStatusAdapter.updateStatus2("phoneNumNotEncry", readValue(phoneNum, 0));
        return true;
    }

    public String getPhoneNumNotEncry() {
        String phoneNumNotEncry = readValue(sdkStatusAdapter.queryStatus2("phoneNumNotEncry"), 1);
        if (TextUtils.isEmpty(phoneNumNotEncry)) {
            return "";
        } else {
            return phoneNumNotEncry;
        }
    }

    /**
     * Uses a separate key from phoneNumNotEncry; resetDefaults clears both.
     */
    public boolean setPhoneNumEncry(String phoneNum) {
        sdkStatusAdapter.updateStatus2("phoneNumEncry", readValue(phoneNum, 0));
        return true;
    }

    public String getPhoneNumEncry() {

        String phoneNumEncry = readValue(sdkStatusAdapter.queryStatus2("phoneNumEncry"), 1);
        if (TextUtils.isEmpty(phoneNumEncry)) {
            return "";
        } else {
            return phoneNumEncry;
        }
    }

    public boolean setH5UrlList(String h5UrlList) {
        sdkStatusAdapter.updateStatus2("h5_url_list", readValue(h5UrlList, 0));
        return true;
    }

    public String getH5UrlList() {
        String h5UrlList = readValue(sdkStatusAdapter.queryStatus2("h5_url_list"), 1);
        if (TextUtils.isEmpty(h5UrlList)) {
            return "";
        } else {
            return h5UrlList;
        }
    }

    public boolean setFlowOrder(String flowOrder) {
        sdkStatusAdapter.updateStatus2("flow_oreder", readValue(flowOrder, 0));
        return true;
    }

    public String getFlowOrder() {
        String flowOrder = readValue(sdkStatusAdapter.queryStatus2("flow_oreder"), 1);
        if (TextUtils.isEmpty(flowOrder)) {
            return "";
        } else {
            return flowOrder;
        }
    }

    /**
     * The time is stored as its decimal text before encryption, so 42 becomes "42".
     */
    public boolean setFlowOrderSaveTime(long time) {
        sdkStatusAdapter.updateStatus2("flow_oreder_save_time", readValue(String.valueOf(time), 0));
        return true;
    }

    /**
     * Returns -1 when the value is unset or undecryptable. Long.valueOf throws
     * NumberFormatException if the decrypted text is not a whole number. resetDefaults writes 0,
     * so after a reset this returns 0 rather than -1.
     */
    public long getFlowOrderSaveTime() {
        String time = readValue(sdkStatusAdapter.queryStatus2("flow_oreder_save_time"), 1);
        if (TextUtils.isEmpty(time)) {
            return -1;
        } else {
            return Long.valueOf(time);
        }
    }

    /**
     * String.valueOf turns a null idKey into the text "null", which is stored and later read back
     * as "null" rather than "".
     */
    public boolean setIdKey(String idKey) {
        sdkStatusAdapter.updateStatus2("id_key", readValue(String.valueOf(idKey), 0));
        return true;
    }

    public String getIdKey() {
        String idKey = readValue(sdkStatusAdapter.queryStatus2("id_key"), 1);
        if (TextUtils.isEmpty(idKey)) {
            return "";
        } else {
            return idKey;
        }
    }

    /**
     * Read back by LogReporter as the imsi field of every log record.
     */
    public boolean setImsi1(String imsi1) {
        sdkStatusAdapter.updateStatus2("imsi1", readValue(String.valueOf(imsi1), 0));
        return true;
    }

    public String getImsi1() {
        String imsi1 = readValue(sdkStatusAdapter.queryStatus2("imsi1"), 1);
        if (TextUtils.isEmpty(imsi1)) {
            return "";
        } else {
            return imsi1;
        }
    }

    /**
     * The new mode is stored first, then debug logging is switched, then resetDefaults(true) wipes
     * identifiers, tokens and id_key. debug_mode is not among the reset keys, so the new value
     * survives. Calling this with the current value still clears everything.
     */
    public boolean setDebugMode(int debugMode) {

        sdkStatusAdapter.updateStatus2("debug_mode", readValue(String.valueOf(debugMode),0));
        log.setDebug(debugMode == 1);
        resetDefaults(true);
        return true;
    }

    /**
     * Unset reads as 0; callers here treat only 1 as debug. Integer.valueOf throws on non-numeric
     * text.
     */
    public int getDebugMode() {
        String debugMode = readValue(sdkStatusAdapter.queryStatus2("debug_mode"), 1);
        if (TextUtils.isEmpty(debugMode)) {
            return 0;
        } else {
            return Integer.valueOf(debugMode);
        }
    }

    public boolean setSrvUrlList(String urlList) {
        sdkStatusAdapter.updateStatus2("srv_url_list", readValue(urlList, 0));
        return true;
    }

    public boolean setAuthInfo(int status) {
        sdkStatusAdapter.updateStatus2("auth_info", readValue(String.valueOf(status), 0));
        return true;
    }

    /**
     * 获取 auth_info
     * @return 未保存时为 -1
     */
    public int getAuthInfo() {
        // resetDefaults also writes -1, so a reset store and a never-set store read the same here.
        String status = readValue(sdkStatusAdapter.queryStatus2("auth_info"), 1);
        if (TextUtils.isEmpty(status)) {
            return -1;
        } else {
            return Integer.valueOf(status);
        }
    }

    public boolean setServiceInfo(int status) {
        sdkStatusAdapter.updateStatus2("service_info", readValue(String.valueOf(status), 0));
        return true;
    }

    /**
     * 获取 service_info
     * @return 未保存时为 0
     */
    public int getServiceInfo() {
        // An unset value reads 0, but resetDefaults writes 1, so after a reset this returns 1.
        String status = readValue(sdkStatusAdapter.queryStatus2("service_info"), 1);
        if (TextUtils.isEmpty(status)) {
            return 0;
        } else {
            return Integer.valueOf(status);
        }
    }

    /**
     * Not cleared by resetDefaults, so it survives debug-mode changes together with its save time.
     */
    public boolean setCanOrderInfo(String status) {
        sdkStatusAdapter.updateStatus2("can_order_info", readValue(status, 0));
        return true;
    }

    /**
     * 获取 can_order_info
     * @return 未保存时为空串
     */
    public String getCanOrderInfo() {
        String status = readValue(sdkStatusAdapter.queryStatus2("can_order_info"), 1);
        if (TextUtils.isEmpty(status)) {
            return "";
        } else {
            return status;
        }
    }

    public boolean setCanOrderInfoSaveTime(long time) {
        sdkStatusAdapter.updateStatus2("can_order_info_save_time", readValue(String.valueOf(time), 0));
        return true;
    }

    public long getCanOrderInfoSaveTime() {
        String time = readValue(sdkStatusAdapter.queryStatus2("can_order_info_save_time"), 1);
        if (TextUtils.isEmpty(time)) {
            return -1;
        } else {
            return Long.valueOf(time);
        }
    }

    public boolean setProvinceInfo(String province) {
        sdkStatusAdapter.updateStatus2("province_info", readValue(province, 0));
        return true;
    }

    /**
     * Cleared by resetDefaults along with lastGetTokenTime.
     */
    public boolean setTokenInfo(String token) {
        sdkStatusAdapter.updateStatus2("token_info", readValue(token, 0));
        return true;
    }

    public String getTokenInfo() {
        String token = readValue(sdkStatusAdapter.queryStatus2("token_info"), 1);
        if (TextUtils.isEmpty(token)) {
            return "";
        } else {
            return token;
        }
    }


    public boolean setTcpInfo(String tcpInfo) {
        sdkStatusAdapter.updateStatus2("tcp_info", readValue(tcpInfo, 0));
        return true;
    }

    public String getTcpInfo() {
        String tcpInfo = readValue(sdkStatusAdapter.queryStatus2("tcp_info"), 1);
        if (TextUtils.isEmpty(tcpInfo)) {
            return "";
        } else {
            return tcpInfo;
        }
    }

    public boolean setHttpInfo(String httpInfo) {
        sdkStatusAdapter.updateStatus2("http_info", readValue(httpInfo, 0));
        return true;
    }

    public String getHttpInfo() {
        String httpInfo = readValue(sdkStatusAdapter.queryStatus2("http_info"), 1);
        if (TextUtils.isEmpty(httpInfo)) {
            return "";
        } else {
            return httpInfo;
        }
    }

    public boolean setGetAddressTime(long time) {
        sdkStatusAdapter.updateStatus2("get_address_time", readValue(String.valueOf(time), 0));
        return true;
    }

    public long getGetAddressTime() {
        String time = readValue(sdkStatusAdapter.queryStatus2("get_address_time"), 1);
        if (TextUtils.isEmpty(time)) {
            return -1;
        } else {
            return Long.valueOf(time);
        }
    }



    public boolean setLastGetTokenTime(long time) {
        sdkStatusAdapter.updateStatus2("lastGetTokenTime", readValue(String.valueOf(time), 0));
        return true;
    }

    public long getLastGetTokenTime() {
        String time = readValue(sdkStatusAdapter.queryStatus2("lastGetTokenTime"), 1);
        if (TextUtils.isEmpty(time)) {
            return -1;
        } else {
            return Long.valueOf(time);
        }
    }

    public boolean setPlanCode(String planCode) {
        sdkStatusAdapter.updateStatus2("plan_code", readValue(planCode, 0));
        return true;
    }

    public String getPlanCode() {
        String planCode = readValue(sdkStatusAdapter.queryStatus2("plan_code"), 1);
        if (TextUtils.isEmpty(planCode)) {
            return "";
        } else {
            return planCode;
        }
    }

    /**
     * flow_info, flow_info_time, user_info, user_info_time, plan_code and province_info all keep
     * their values across resetDefaults.
     */
    public boolean setFlowInfo(String flowInfo) {
        sdkStatusAdapter.updateStatus2("flow_info", readValue(flowInfo, 0));
        return true;
    }

    public boolean setFlowInfoTime(long time) {
        sdkStatusAdapter.updateStatus2("flow_info_time", readValue(String.valueOf(time), 0));
        return true;
    }

    public boolean setUserInfo(String userInfo) {
        sdkStatusAdapter.updateStatus2("user_info", readValue(userInfo, 0));
        return true;
    }

    public boolean setUserInfoTime(long time) {
        sdkStatusAdapter.updateStatus2("user_info_time", readValue(String.valueOf(time), 0));
        return true;
    }

    /**
     * 清除保存的值
     * @param clearIdKey 为 true 时同时清除 id_key
     */
    public void resetDefaults(boolean clearIdKey) {
        // Each default goes through its setter, so it is encrypted like real data. An empty string
        // reads back as "", and a time of 0 reads back as 0 rather than the unset value -1.
        setAppid("");
        setCpid("");
        setEntrcyKey("");
        setImsi1("");
        setPhoneNumNotEncry("");
        setPhoneNumEncry("");
        setFlowOrder("");
        setH5UrlList("");
        setFlowOrderSaveTime(0);
        setSrvUrlList("");
        setAuthInfo(-1);
        // Writes 1, although an unset service_info reads as 0.
        setServiceInfo(1);
        setTcpInfo("");
        setHttpInfo("");
        setTokenInfo("");
        setGetAddressTime(0);
        setLastGetTokenTime(0);
        // id_key survives a plain reset and is cleared only when clearIdKey is true, which
        // setDebugMode requests.
        if (clearIdKey){
            setIdKey("");
        }
    }

    /**
     * 增加会话密钥加密方式读取值操作
     * @param str
     * @param type 0 为加密 1 为解密
     * @return
     */
    private String readValue(String str,int type){
        // Any other type value decrypts. Any exception from CryptoUtils leaves the result as "",
        // so a failed write stores an empty value and a failed read looks unset; only an error log
        // records it.
        String strs = "";
        try {
            if (type == 0){
                strs = CryptoUtils.encrypt(str);
            } else {
                strs = CryptoUtils.decrypt(str);
            }
        } catch (Exception e) {
            WoLog.logError("mix error.");
            e.printStackTrace();
        }
        return strs;
    }

}
