/*
 * Callback for one HTTP request: onSuccess gets the response stream and onError gets the failure.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import java.io.InputStream;

/**
 * InputStream数据的回调
 */
public interface HttpCallback {
    /**
     * Called on the worker thread; is can be null.
     */
    public void onSuccess(InputStream is);
    public void onError(Exception e);
}
