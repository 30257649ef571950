/*
 * Worker thread that wraps headers and body into one JSON document via HttpRequester.requestJson
 * and hands the response stream to an HttpCallback.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import java.io.InputStream;

class HeaderBodyThread extends Thread {
    final HttpManager manager;
    final String url;
    final RequestParams header;
    final RequestParams body;
    final String method;
    final HttpCallback callback;

    HeaderBodyThread(HttpManager manager, String url, RequestParams header, RequestParams body, String method, HttpCallback callback) {
        this.manager = manager;
        this.url = url;
        this.header = header;
        this.body = body;
        this.method = method;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            InputStream is = manager.requester.requestJson(
                    url,
                    header,
                    body,
                    method, "", 0);
            // The stream is null when a non-GET request gets a status other than 200; an exception
            // thrown by onSuccess itself is also routed to onError.
            callback.onSuccess(is);
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
