package com.unicom.xiaowo.inner.ipflow.callback;

public interface StatusCallback {
    void onStatus(int type, boolean flowStatus, Object extra);
}
