/*
 * Reports a result code, a flow-status flag and untyped extra data.
 */
package com.unicom.xiaowo.inner.ipflow.callback;

public interface StatusCallback {
    void onStatus(int code, boolean flowStatus, Object extra);
}
