/*
 * Carries the fields of one reported log event. Nine setters fill it, and the getters expose the
 * values under the report's key names rather than the field names. The events InitJobTest reads
 * back have keys that match these getters: name, isSuccess, isAutoLogin, ext4 and ext5.
 */
package com.unicom.xiaowo.inner.ipflow.response;

/**
 * 上报日志的事件：事件代码决定上报地址中的日志类型
 */
public class LogEvent {

    private String eventCode;
    private String eventName;
    private String autoStart;
    private String resultCode;
    private String step;
    private String type;
    private String phoneNumber;
    private String idKey;
    private String userPhone;

    // 以下字段没有设置入口，上报时为 null，JSONObject 不写入这些键
    private String openType;
    private String isFirst;
    private String pushId;
    private String visitType;
    private String buttonClick;
    private String clickEvent;
    private String mainType;
    private String loadingType;
    private String isFreePackage;
    private String isAutoGet;
    private String ext6;
    private String ext7;
    private String ext8;
    private String isCache;

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setAutoStart(String autoStart) {
        this.autoStart = autoStart;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setIdKey(String idKey) {
        this.idKey = idKey;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getEventCode() {
        return eventCode;
    }

    /**
     * Returns eventName; in the read-back event this is the name key, for example WoFlowReauth.
     */
    public String getName() {
        return eventName;
    }

    /**
     * Returns autoStart; InitJobTest sees the string false here for a manual start.
     */
    public String getIsAutoLogin() {
        return autoStart;
    }

    /**
     * Returns resultCode; the proxy-start event in InitJobTest carries 0 here on success.
     */
    public String getIsSuccess() {
        return resultCode;
    }

    /**
     * getExt1 to getExt5 return step, type, phoneNumber, idKey and userPhone, in that order.
     * InitJobTest matches events on ext1 = 2, ext2 = 99 and ext3 = 0, and reads the plain phone
     * number from ext5.
     */
    public String getExt1() {
        return step;
    }

    public String getExt2() {
        return type;
    }

    public String getExt3() {
        return phoneNumber;
    }

    public String getExt4() {
        return idKey;
    }

    public String getExt5() {
        return userPhone;
    }

    public String getOpenType() {
        return openType;
    }

    public String getIsFirst() {
        return isFirst;
    }

    public String getPushId() {
        return pushId;
    }

    public String getVisitType() {
        return visitType;
    }

    public String getButtonClick() {
        return buttonClick;
    }

    public String getClickEvent() {
        return clickEvent;
    }

    public String getMainType() {
        return mainType;
    }

    public String getLoadingType() {
        return loadingType;
    }

    public String getIsFreePackage() {
        return isFreePackage;
    }

    public String getIsAutoGet() {
        return isAutoGet;
    }

    public String getExt6() {
        return ext6;
    }

    public String getExt7() {
        return ext7;
    }

    public String getExt8() {
        return ext8;
    }

    public String getIsCache() {
        return isCache;
    }
}
