package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;

class DelayedSessionTask implements Runnable {
    final SdkResult callback;
    final int proxyState;
    final IpFlowSys owner;
    final long taskId;

    DelayedSessionTask(IpFlowSys ipFlowSys, int state, SdkResult result, long taskId) {
        owner = ipFlowSys;
        proxyState = state;
        callback = result;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        // Both flags are always false; the task id is the one captured when the task was
        // scheduled.
        owner.controlProxy(proxyState, false, false, callback, taskId);
    }
}
