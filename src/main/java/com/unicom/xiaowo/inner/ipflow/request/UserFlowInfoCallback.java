/*
 * Parses the getUserFlowInfo.do reply without decryption and reports a status code, a has-data
 * flag and the DataResponse. Code 0 means the reply parsed, and the flag is true only when its
 * data is non-null. Every failure gives 1, false and null: a network error, a missing or empty
 * body, or an unparsable reply.
 */
package com.unicom.xiaowo.inner.ipflow.request;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.response.DataResponse;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.callback.StatusCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils;

import java.io.InputStream;

final class UserFlowInfoCallback
  implements HttpCallback
{
  final StatusCallback listener;

  UserFlowInfoCallback(StatusCallback statusCallback)
  {
    this.listener = statusCallback;
  }

  @Override
  public void onError(Exception e)
  {
    e.printStackTrace();
    this.listener.onStatus(1, false, null);
    WoLog.logError("get user flow info response on error");
  }

  @Override
  public void onSuccess(InputStream response)
  {
    if (response != null)
    {
      String str = StreamUtils.readStreamToString(response);
      if (!str.equals(""))
      {
        DataResponse dataResponse = JsonParser.parseBaseResponse(str);
        // A parsed reply with null data still reports code 0. Callers must check the flag, not the
        // code, to know whether data is present.
        if (dataResponse != null)
        {
          if (dataResponse.getData() != null)
            this.listener.onStatus(0, true, dataResponse);
          else
            this.listener.onStatus(0, false, dataResponse);
        }
        else
          this.listener.onStatus(1, false, null);
      }
      else
      {
        this.listener.onStatus(1, false, null);
      }
    }
    else
    {
      this.listener.onStatus(1, false, null);
    }
  }
}
