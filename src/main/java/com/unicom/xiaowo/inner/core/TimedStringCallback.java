package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;

class TimedStringCallback implements StringCallback {
    final IpFlowSys owner;
    final long startTime;

    TimedStringCallback(IpFlowSys ipFlowSys, long time) {
        owner = ipFlowSys;
        startTime = time;
    }

    @Override
    public void onStringReady(String number) {
        // Hands the number back with the start time captured at construction, tying the result to
        // the request that began it.
        owner.onPhoneNumberFetched(number, startTime);
    }
}
