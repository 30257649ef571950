/*
 * Keeps request parameters as two parallel lists in insertion order; duplicate keys are kept as
 * separate pairs.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import java.util.ArrayList;
import java.util.List;

/**
 * 有序的请求参数键值对，put 按顺序追加
 */
public class RequestParams {

    private List<String> keys;
    private List<String> values;

    /**
     * Must run before put or any getter, because both lists stay null until then. Calling it again
     * discards all earlier pairs.
     */
    public void init() {
        keys = new ArrayList<String>();
        values = new ArrayList<String>();
    }

    public void put(String key, String value) {
        keys.add(key);
        values.add(value);
    }

    public int size() {
        return keys.size();
    }

    public String getKey(int index) {
        return keys.get(index);
    }

    public String getValue(int index) {
        return values.get(index);
    }
}
