/*
 * Runs HttpRequester.post on its own thread. If that call throws, it reports the exception to the
 * ResponseHandler as a message with what 2, which ResponseHandler turns into an onFailure call on
 * its looper thread.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import android.content.Context;
import android.os.Message;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

class EntityPostThread extends Thread {
    final HttpManager manager;
    final Context context;
    final String path;
    final String apiName;
    final HttpEntity entity;
    final ResponseHandler handler;

    EntityPostThread(HttpManager manager, Context context, String path,String apiName, HttpEntity entity, ResponseHandler handler) {
        this.manager = manager;
        this.context = context;
        this.path = path;
        this.apiName = apiName;
        this.entity = entity;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // post starts yet another thread for the HTTP exchange, so this catch sees only
            // failures before that thread starts; failures inside the exchange are reported by
            // PostRunnable.
            manager.requester.post(context,path,apiName,entity,handler);
        } catch (Exception e) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("arg0", 1);
                obj.put("arg2", e != null ? e.getMessage() : "");
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = obj;
                handler.sendMessage(msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }


}
