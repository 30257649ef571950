package com.unicom.xiaowo.inner.ipflow.callback;

import com.unicom.xiaowo.inner.ipflow.response.AuthResponse;

/**
 * 请求结果返回接口
 *
 */
public interface ResultCallback {

    /**
     * 接口请求结果
     * @param authorization {@link AuthResponse}
     */
    void onResult(int type, AuthResponse authorization);

}
