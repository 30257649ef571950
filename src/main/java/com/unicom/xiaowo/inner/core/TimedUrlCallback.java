package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;

class TimedUrlCallback implements StringCallback {
    final IpFlowSys owner;
    final long taskId;

    TimedUrlCallback(IpFlowSys ipFlowSys, long taskId) {
        owner = ipFlowSys;
        this.taskId = taskId;
    }

    @Override
    public void onStringReady(String result) {
        // Passes the result on together with the task id captured at construction.
        owner.onPhoneNumberFetched(result, taskId);
    }
}
