/*
 * Entry point that starts one new thread per request: JSON header/body requests, raw-body requests
 * and entity posts each get their own Thread subclass, which reads the shared requester field.
 * HttpCallback methods run on that worker thread, while ResponseHandler results arrive on the
 * handler's looper.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import android.content.Context;

import org.apache.http.HttpEntity;

/**
 * 网络通信类，底层依赖于网络请求类。进行了json格式的参数解析，提供字符及InputStream两种回调，并做了多线程处理
 */
public class HttpManager {

    HttpRequester requester;

    public HttpManager(HttpRequester requester) {
        this.requester = requester;
    }

    /**
     * Send a request to the url, with header and body
     */
    public void sendRequest(String url,String method, RequestParams headers, RequestParams params, HttpCallback callback) {
        new HeaderBodyThread(this,url,headers,params,method,callback).start();
    }

    /**
     * Send a request to the url with body
     */
    public void sendRawRequest(String url,String method, String body, HttpCallback callback) {
        new RawRequestThread(this,url,body,method,callback).start();
    }

    public void postEntity(Context context, String path, String apiName, HttpEntity entity, ResponseHandler handler){
        new EntityPostThread(this,context,path,apiName,entity,handler).start();
    }
}
