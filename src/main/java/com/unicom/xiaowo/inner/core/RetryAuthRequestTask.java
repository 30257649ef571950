/*
 * Logs the current retryCount, then calls queryOrderByIdKey again for the stored callback and
 * task. The count is only read here, never changed.
 */
package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;

class RetryAuthRequestTask implements Runnable {
    final SdkResult callback;
    final IpFlowSys owner;
    final long taskId;

    RetryAuthRequestTask(IpFlowSys ipFlowSys, SdkResult result, long taskId) {
        owner = ipFlowSys;
        callback = result;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        WoLog.logDebug("retry to req auth at " + owner.retryCount);
        owner.queryOrderByIdKey(callback, taskId);
    }
}
