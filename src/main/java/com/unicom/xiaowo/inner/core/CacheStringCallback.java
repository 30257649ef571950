/*
 * Saves the fetched order info in userConfig and records the save time only when the info is
 * non-empty. An empty result still replaces the stored info but leaves the old timestamp.
 * checkOrderState then runs for the same task in either case.
 */
package com.unicom.xiaowo.inner.core;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;

class CacheStringCallback implements StringCallback {
    final IpFlowSys owner;
    final long taskId;

    CacheStringCallback(IpFlowSys ipFlowSys, long taskId) {
        owner = ipFlowSys;
        this.taskId = taskId;
    }

    @Override
    public void onStringReady(String orderInfo) {
        owner.userConfig.setCanOrderInfo(orderInfo);
        if (!TextUtils.isEmpty(orderInfo)) {
            owner.userConfig.setCanOrderInfoSaveTime(System.currentTimeMillis());
        }
        owner.checkOrderState(taskId);
    }
}
