/*
 * Logs retryCount and runs queryOrderRelation again for the stored task id. The count is only read
 * here; OrderQueryCallback increments it.
 */
package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;

class RetryFlowOrderTask implements Runnable {
    final IpFlowSys owner;
    final long taskId;

    RetryFlowOrderTask(IpFlowSys ipFlowSys, long taskId) {
        owner = ipFlowSys;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        WoLog.logDebug("retry to get flow order at " + owner.retryCount);
        owner.queryOrderRelation(taskId);
    }
}
