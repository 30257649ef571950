package com.unicom.xiaowo.inner.ipflow.response;

/**
 * 文件名：AuthResponse
 * 功  能：鉴权接口的响应包，data 为解密后的内容
 */
public class AuthResponse extends BaseResponse {
}
