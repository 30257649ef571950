/*
 * Executes one prepared HttpPost with the static HttpRequester client on a worker thread and turns
 * the outcome into a Message for a ResponseHandler. A completed exchange is sent as what 1, with
 * arg0 0 and the body on status 200, or with arg0 1 and an empty body otherwise. Any exception
 * becomes what 2 carrying its message.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import android.os.Message;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;

class PostRunnable implements Runnable {
    final HttpRequester requester;
    final HttpPost post;
    final HttpEntity entity;
    final ResponseHandler handler;

    PostRunnable(HttpRequester requester, HttpPost post, HttpEntity entity, ResponseHandler handler) {
        this.requester = requester;
        this.post = post;
        this.entity = entity;
        this.handler = handler;
    }


    @Override
    public void run() {
        try {
            // Headers are added on each run, so running the same HttpPost twice would duplicate
            // them; each post call builds a fresh HttpPost.
            post.addHeader("client_id", "YOUR_CLIENT_ID");
            post.addHeader("client_secret", "YOUR_CLIENT_SECRET");
            post.addHeader("sdk_version", "4.0.0");
            post.addHeader("Content-Type", "application/json");
            post.setEntity(entity);
            // If the client is null because creation failed, this throws NullPointerException,
            // which the catch below reports as what 2; an exception with a null message leaves
            // arg2 out, so ResponseHandler reads it as an empty string.
            HttpResponse response = HttpRequester.client.execute(post);
            if(response.getStatusLine().getStatusCode() == 200) {
                // UTF-8 is used only when the response entity does not declare its own charset.
                String result = EntityUtils.toString(response.getEntity(),"UTF-8");
                WoLog.logDebug(result);
                JSONObject obj = new JSONObject();
                obj.put("arg0", 0);
                obj.put("arg2",result);
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = obj;
                handler.sendMessage(msg);
            }else{
                // The body is not read, but consuming it returns the pooled connection.
                EntityUtils.consume(response.getEntity());
                JSONObject obj = new JSONObject();
                obj.put("arg0", 1);
                obj.put("arg2", "");
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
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
            String errorMsg = e!=null?e.getMessage():"";
            WoLog.logError("errorMsg:"+errorMsg);
        }
    }
}
