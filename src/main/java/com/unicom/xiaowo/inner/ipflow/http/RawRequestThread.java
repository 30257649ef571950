/*
 * Worker thread that sends a caller-built string body unchanged through HttpRequester.openStream
 * and passes the stream, or any exception, to an HttpCallback.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import java.io.InputStream;

class RawRequestThread extends Thread {
    final HttpManager manager;
    final String url;
    final String body;
    final String method;
    final HttpCallback callback;

    RawRequestThread(HttpManager manager, String url, String body, String method, HttpCallback callback) {
        this.manager = manager;
        this.url = url;
        this.body = body;
        this.method = method;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            InputStream is = manager.requester.openStream(
                    url,
                    body,
                    method, "", 0);
            // As with the JSON variant, a non-GET response with a status other than 200 arrives
            // here as a null stream.
            callback.onSuccess(is);
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
