/*
 * Receives a result code together with its parsed StatusResponse.
 */
package com.unicom.xiaowo.inner.ipflow.callback;

import com.unicom.xiaowo.inner.ipflow.response.StatusResponse;

public interface DataCallback {
    void onData(int code, StatusResponse statusResponse);
}
