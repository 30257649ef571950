package com.unicom.xiaowo.inner.ipflow.interfaces;

/**
 * SDK结果回调
 *
 */
public interface SdkResult {
    /**
     * SDK 结果回调
     * @param status 状态码
     * @param resultMsg 结果消息
     */
    void onResult(int status, String resultMsg);
}
