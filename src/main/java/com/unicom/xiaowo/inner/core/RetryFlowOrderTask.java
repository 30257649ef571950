package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;

class RetryFlowOrderTask implements Runnable {
    final IpFlowSys owner;
    final long startTime;

    RetryFlowOrderTask(IpFlowSys ipFlowSys, long time) {
        owner = ipFlowSys;
        startTime = time;
    }

    @Override
    public void run() {
        // Only logs retryCount; OrderQueryCallback increments it before scheduling.
        WoLog.logDebug("retry to get flow order at " + owner.retryCount);
        owner.queryOrderRelation(startTime);
    }
}
