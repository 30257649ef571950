/*
 * Callback that receives a single string result once it is ready.
 */
package com.unicom.xiaowo.inner.ipflow.interfaces;

/**
 * 字符串结果回调
 *
 */
public interface StringCallback {
    void onStringReady(String msg);
}
