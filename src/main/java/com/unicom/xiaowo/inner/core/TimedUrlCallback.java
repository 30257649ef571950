package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;

class TimedUrlCallback implements StringCallback {
    final IpFlowSys owner;
    final long startTime;

    TimedUrlCallback(IpFlowSys ipFlowSys, long time) {
        owner = ipFlowSys;
        startTime = time;
    }

    @Override
    public void onStringReady(String result) {
        // Passes the result on together with the start time captured at construction.
        owner.onPhoneNumberFetched(result, startTime);
    }
}
