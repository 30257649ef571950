package com.unicom.xiaowo.inner.ipflow.callback;

import com.unicom.xiaowo.inner.ipflow.response.AuthResponse;

/**
 * 请求结果返回接口
 *
 */
public interface ResultCallback {

    /**
     * 接口请求结果
     * @param response {@link AuthResponse}
     */
    void onResult(int code, AuthResponse response);

}
