/*
 * Android Handler that turns worker-thread Messages into onResult or onFailure calls on the Looper
 * it was built with, so subclasses run on that looper's thread.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class ResponseHandler extends Handler {
    public ResponseHandler(Looper looper) {
        super(looper);
    }

    public abstract void onResult(int statusCode, Header[] headers, String responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error);

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages with other what values, or whose obj is not a JSONObject, are ignored; optInt
        // and optString default to 0 and an empty string.
        switch (msg.what) {
            case 1:
                if (msg.obj instanceof JSONObject) {
                    JSONObject obj = (JSONObject) msg.obj;
                    // arg0 arrives as statusCode: 0 for HTTP 200, 1 for any other status.
                    onResult(obj.optInt("arg0"), null, obj.optString("arg2"));
                }
                break;
            case 2:
                if (msg.obj instanceof JSONObject) {
                    JSONObject obj = (JSONObject) msg.obj;
                    // The Throwable passed here is always null; only the direct no-network path in
                    // HttpRequester.post supplies one.
                    onFailure(obj.optInt("arg0"),null,obj.optString("arg2"),null);
                }
                break;
        }
    }
}
