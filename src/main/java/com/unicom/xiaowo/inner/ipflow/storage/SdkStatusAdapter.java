/*
 * Stores string status values by key in the application's private xiaowo_sdk_status preferences.
 * Each getInstance call builds a new adapter over the same file.
 */
package com.unicom.xiaowo.inner.ipflow.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 状态值的存储，保存在应用的 SharedPreferences 中
 */
public class SdkStatusAdapter {

    private final SharedPreferences preferences;

    private SdkStatusAdapter(Context context) {
        // Going through the application context means any Context of the app reaches the same
        // file, and the adapter never holds an Activity.
        preferences = context.getApplicationContext().getSharedPreferences("xiaowo_sdk_status", Context.MODE_PRIVATE);
    }

    /**
     * 每次按所给 Context 的应用取得存储，不在静态字段中保留旧的 Context
     */
    public static SdkStatusAdapter getInstance(Context context) {
        return new SdkStatusAdapter(context);
    }

    public void updateStatus2(String key, String value) {
        // commit writes on the calling thread before returning; its success flag is not checked.
        preferences.edit().putString(key, value).commit();
    }

    /**
     * @return 未保存时为空串
     */
    public String queryStatus2(String key) {
        // Returns an empty string, not null, for a key that was never stored.
        return preferences.getString(key, "");
    }
}
