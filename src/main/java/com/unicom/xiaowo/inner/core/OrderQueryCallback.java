/*
 * Handles the result of an order-relation query and caches what it learns in userConfig. Code 0
 * with orderState true and non-empty data logs woflow0022, reports 9998, caches the data and calls
 * queryOrderWithoutCallback. Any other code-0 result stores "no_order_info", logs woflow0023 with
 * result code 0 and reports the code from getPhoneNumberFromHistory. Non-zero codes are retried
 * through postDelayedRetryOrder until retryCount reaches 3; after that an empty order and result
 * code 2 are recorded. Every path except the one that schedules a retry ends by stamping the order
 * save time.
 */
package com.unicom.xiaowo.inner.core;

import com.unicom.xiaowo.inner.ipflow.callback.StatusCallback;
import com.unicom.xiaowo.inner.ipflow.response.DataResponse;
import com.unicom.xiaowo.inner.ipflow.response.LogEvent;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;


class OrderQueryCallback implements StatusCallback {
    final IpFlowSys owner;
    final long taskId;

    OrderQueryCallback(IpFlowSys ipFlowSys, long taskId) {
        owner = ipFlowSys;
        this.taskId = taskId;
    }

    public void onOrderResult(int code, boolean orderState, DataResponse data) {
        LogEvent event = new LogEvent();
        switch (code) {
            case 0:
                if (orderState) {
                    // Expects data and its data string to be non-null whenever orderState is true.
                    if (data.getData().length() > 0) {
                        event.setResultCode("0");
                        event.setEventCode("woflow0022");
                        event.setEventName("WoFlowGetFlowOrder");
                        event.setAutoStart("" + owner.autoStart);
                        owner.sendEvent(event);
                        owner.dispatchResult(9998, "\u67e5\u8be2\u5230\u8ba2\u8d2d\u5173\u7cfb\uff0c\u5e76\u7f13\u5b58\uff1a" + data.getData(), false, -1, null, taskId);
                        owner.userConfig.setFlowOrder(data.getData());
                        owner.queryOrderWithoutCallback(taskId);
                        break;
                    }
                    // orderState true with empty data ends up on the same path as orderState
                    // false, just below.
                    owner.userConfig.setFlowOrder("no_order_info");
                    event.setResultCode("0");
                    event.setEventCode("woflow0023");
                    event.setEventName("WoFlowNoOrder");
                    event.setAutoStart("" + owner.autoStart);
                    owner.sendEvent(event);
                    WoLog.logInfo("xiaowo:0023-0");
                    // Passes a null callback, so the result only goes to whatever dispatchResult
                    // does with it by itself.
                    owner.dispatchResult(owner.getPhoneNumberFromHistory(), "\u65e0\u8ba2\u8d2d\u5173\u7cfb", true, 0, null, taskId);
                    break;
                }
                owner.userConfig.setFlowOrder("no_order_info");
                event.setResultCode("0");
                event.setEventCode("woflow0023");
                event.setEventName("WoFlowNoOrder");
                event.setAutoStart("" + owner.autoStart);
                owner.sendEvent(event);
                WoLog.logInfo("xiaowo:0023-0");
                owner.dispatchResult(owner.getPhoneNumberFromHistory(), "\u65e0\u8ba2\u8d2d\u5173\u7cfb", true, 0, null, taskId);
                break;
            default:
                // Example: starting with retryCount at 0, failures seen at counts 0, 1 and 2 each
                // add one and retry; the next failure, at count 3, gives up. That makes three
                // retries and four attempts in all.
                if (owner.retryCount >= 3) {
                    owner.userConfig.setFlowOrder("");
                    event.setResultCode("2");
                    event.setEventCode("woflow0023");
                    event.setEventName("WoFlowNoOrder");
                    event.setAutoStart("" + owner.autoStart);
                    owner.sendEvent(event);
                    WoLog.logInfo("xiaowo:0023-2");
                    owner.dispatchResult(owner.getPhoneNumberFromHistory(), "\u6ca1\u6709\u83b7\u53d6\u5230\u8ba2\u8d2d\u5173\u7cfb", true, 0, null, taskId);
                    break;
                } else {
                    owner.retryCount++;
                    owner.postDelayedRetryOrder(taskId);
                    // Returning here, instead of breaking, skips the save-time stamp while a retry
                    // is still pending.
                    return;
                }
        }
        owner.userConfig.setFlowOrderSaveTime(System.currentTimeMillis());
    }

    @Override
    public void onStatus(int code, boolean result, Object data) {
        // data must be a DataResponse or null, or the cast throws.
        onOrderResult(code, result, (DataResponse) data);
    }
}
