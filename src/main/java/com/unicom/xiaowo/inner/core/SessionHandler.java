/*
 * Handles messages on the given Looper according to msg.what. Message 0 sends a LogEvent through a
 * LogReporter created on first use. Message 1 reloads the web dialog with serviceUrl, or shows the
 * service dialog when there is none, then falls through to 2, which applies msg.obj as a WebView.
 * Messages 4 and 5 report a result chosen by owner.state and then set ignoreNextResult. Other
 * codes are ignored.
 */
package com.unicom.xiaowo.inner.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.unicom.xiaowo.inner.ipflow.response.LogEvent;
import com.unicom.xiaowo.inner.ipflow.log.LogReporter;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;

class SessionHandler extends Handler {
    final IpFlowSys owner;

    SessionHandler(IpFlowSys ipFlowSys, Looper looper) {
        super(looper);
        owner = ipFlowSys;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                LogEvent event = (LogEvent) msg.obj;
                if (owner.flowListener == null) {
                    // Created only once, on the first log message, and then kept by the owner.
                    owner.flowListener = new LogReporter(owner.context);
                }
                // A message without a LogEvent is dropped after the reporter has been created.
                if (event != null) {
                    owner.flowListener.sendLog(owner.context, event, event.getEventCode());
                    return;
                }
                return;
            case 1:
                if (owner.webDialog != null) {
                    WoLog.logDebug("reload url=" + owner.serviceUrl);
                    owner.webDialog.reload(owner.serviceUrl);
                } else {
                    owner.showServiceDialog(owner.context);
                }
                // fall through: the message's WebView is applied as well
            case 2:
                // msg.obj must be a WebView or null here, including when message 1 falls through.
                WebView webView = (WebView) msg.obj;
                owner.setWebViewInfo(webView, false);
                return;
            case 4:
                // Messages 4 and 5 carry the task id as msg.obj, and its toString must parse as
                // a long.
                long taskId = Long.valueOf(msg.obj.toString()).longValue();
                // A state other than these three reports nothing, but ignoreNextResult is still
                // set below.
                switch (owner.state) {
                    case 1003:
                        // Cases 4 pass a null callback, while case 5 passes owner.resultCallback.
                        owner.dispatchResult(1003, "\u83b7\u53d6\u624b\u673a\u53f7\u7801\u5931\u8d25", true, 0, null, taskId);
                        break;
                    case 1011:
                        owner.dispatchResult(1011, "\u7cfb\u7edf\u8d85\u65f6", true, 0, null, taskId);
                        break;
                    case 1012:
                        owner.dispatchResult(1012, "\u7cfb\u7edf\u8d85\u65f6", true, 3, null, taskId);
                        break;
                }
                // Set on every message 4, whichever branch ran above.
                owner.ignoreNextResult = true;
                return;
            case 5:
                long queryTaskId = Long.valueOf(msg.obj.toString()).longValue();
                // Message 5 only reports for state 1012; every other state just sets the flag.
                switch (owner.state) {
                    case 1012:
                        owner.dispatchResult(1012, "\u7cfb\u7edf\u8d85\u65f6", true, 3, owner.resultCallback, queryTaskId);
                        break;
                }
                owner.ignoreNextResult = true;
                return;
            default:
                return;
        }
    }
}
