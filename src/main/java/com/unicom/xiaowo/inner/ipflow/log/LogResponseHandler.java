/*
 * Handles the reply to a log upload by writing it to the debug log only. An error or a null stream
 * logs a failure; otherwise the whole body is read into a string and logged. Nothing is retried or
 * reported back.
 */
package com.unicom.xiaowo.inner.ipflow.log;

import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils;

import java.io.InputStream;

class LogResponseHandler implements HttpCallback {

    final LogReporter reporter;

    LogResponseHandler(final LogReporter reporter) {
        this.reporter = reporter;
    }


    @Override
    public void onError (Exception t) {
        WoLog.logDebug("postForLog Failure");
    }

    @Override
    public void onSuccess(InputStream inputStream) {
        if (inputStream == null) {
            WoLog.logDebug("postForLog Failure");
        } else {
            String response = StreamUtils.readStreamToString(inputStream);
            WoLog.logDebug("postForLog " + response);
        }
    }
}
