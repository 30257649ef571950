package com.unicom.xiaowo.inner.core;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;

class CacheStringCallback implements StringCallback {
    final IpFlowSys owner;
    final long startTime;

    CacheStringCallback(IpFlowSys ipFlowSys, long time) {
        owner = ipFlowSys;
        startTime = time;
    }

    @Override
    public void onStringReady(String phone) {
        // The value is stored even when empty, but the time is updated only for a non-empty value,
        // so an empty result keeps the earlier cache time.
        owner.userConfig.setCanOrderInfo(phone);
        if (!TextUtils.isEmpty(phone)) {
            owner.userConfig.setCanOrderInfoSaveTime(System.currentTimeMillis());
        }
        owner.checkOrderState(startTime);
    }
}
