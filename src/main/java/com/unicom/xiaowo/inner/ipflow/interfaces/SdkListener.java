package com.unicom.xiaowo.inner.ipflow.interfaces;

/**
 * 状态监听器
 */
public interface SdkListener {
    /**
     * 状态回调
     * @param code 状态码
     * @param msg 具体的状态消息体
     */
    void onStatus(int code, String msg);
}
