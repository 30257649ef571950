/*
 * Adapts SdkListener to the owner's callback: it logs the status with the "xiaowo:" prefix, then
 * forwards the status and message unchanged. owner.callback must be set before any status arrives.
 */
package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkListener;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;

class LogResultListener implements SdkListener {
    final IpFlowSys owner;

    LogResultListener(IpFlowSys ipFlowSys) {
        owner = ipFlowSys;
    }

    @Override
    public void onStatus(int status, String message) {
        WoLog.logInfo("xiaowo:" + status);
        owner.callback.onResult(status, message);
    }
}
