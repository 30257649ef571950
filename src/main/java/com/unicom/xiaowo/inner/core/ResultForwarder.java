/*
 * Ignores the status and message it receives and only sends an empty message with what = 1 to the
 * static IpFlowSys.handler.
 */
package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;

class ResultForwarder implements SdkResult {
    final IpFlowSys owner;

    ResultForwarder(IpFlowSys ipFlowSys) {
        owner = ipFlowSys;
    }

    @Override
    public void onResult(int status, String resultMsg) {
        IpFlowSys.handler.sendEmptyMessage(1);
    }
}
