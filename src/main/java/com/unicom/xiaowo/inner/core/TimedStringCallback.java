package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;

class TimedStringCallback implements StringCallback {
    final IpFlowSys owner;
    final long taskId;

    TimedStringCallback(IpFlowSys ipFlowSys, long taskId) {
        owner = ipFlowSys;
        this.taskId = taskId;
    }

    @Override
    public void onStringReady(String number) {
        // Hands the number back with the task id captured at construction, tying the result to
        // the request that began it.
        owner.onPhoneNumberFetched(number, taskId);
    }
}
