/*
 * Receives a resolved domain. A non-empty domain becomes AppConfig.downloadHost, and without
 * autoStart it also sets timeoutFlag and posts proxy state 0. An empty domain during startup
 * reports 9997. Outside startup the retry count is reset and the server IP list is fetched,
 * whatever the domain was.
 */
package com.unicom.xiaowo.inner.core;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.config.AppConfig;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;

class FreeFlowOpenCallback implements StringCallback {
    final SdkResult callback;
    final boolean isStartup;
    final IpFlowSys owner;
    final long taskId;

    FreeFlowOpenCallback(IpFlowSys ipFlowSys, SdkResult result, long taskId, boolean flag) {
        owner = ipFlowSys;
        callback = result;
        this.taskId = taskId;
        isStartup = flag;
    }

    @Override
    public void onStringReady(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            AppConfig.downloadHost = domain;
            if (!owner.autoStart) {
                IpFlowSys.timeoutFlag = true;
                owner.postProxyState(owner.context, 0, callback, taskId);
            }
        } else if (isStartup) {
            owner.dispatchResult(9997, "\u514d\u6d41\u5f00\u542f\u5931\u8d25", true, 3, callback, taskId);
        }
        // This step runs after an empty domain too, so a failed lookup outside startup still
        // starts a fresh fetch with retryCount set to 0.
        if (!isStartup) {
            owner.retryCount = 0;
            owner.fetchServerIpList(callback, taskId);
        }
    }
}
