/*
 * Logs retryCount, then calls fetchServerIpList again with the stored callback and task. The count
 * is not changed here; FreeFlowOpenCallback resets it to 0 before its own fetch.
 */
package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;

class RetryServerInfoTask implements Runnable {
    final SdkResult callback;
    final IpFlowSys owner;
    final long taskId;

    RetryServerInfoTask(IpFlowSys ipFlowSys, SdkResult result, long taskId) {
        owner = ipFlowSys;
        callback = result;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        WoLog.logDebug("retry to req server info at " + owner.retryCount);
        owner.fetchServerIpList(callback, taskId);
    }
}
