package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;

class DelayedSessionTask implements Runnable {
    final SdkResult callback;
    final int method;
    final IpFlowSys owner;
    final long startTime;

    DelayedSessionTask(IpFlowSys ipFlowSys, int m, SdkResult result, long time) {
        owner = ipFlowSys;
        method = m;
        callback = result;
        startTime = time;
    }

    @Override
    public void run() {
        // Both flags are always false; the start time is the one captured when the task was
        // scheduled.
        owner.controlProxy(method, false, false, callback, startTime);
    }
}
