/*
 * Turns the outcome of the chkUser.do request into a ResultCallback code plus an optional
 * AuthResponse. FlowRequests.checkUser creates it. The reply is decrypted with the key read from
 * FlowRequests.config when the reply arrives, so that static must still hold a store at that
 * point.
 */
package com.unicom.xiaowo.inner.ipflow.request;

import com.unicom.xiaowo.inner.ipflow.callback.ResultCallback;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.response.AuthResponse;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils;

import java.io.InputStream;
import java.net.SocketTimeoutException;

final class CheckUserCallback
  implements HttpCallback
{
  final ResultCallback listener;

  CheckUserCallback(ResultCallback resultCallback)
  {
    this.listener = resultCallback;
  }

  @Override
  public void onError(Exception e)
  {
    e.printStackTrace();
    // A socket timeout reports 5 and is not logged. Every other exception reports 8 and is logged.
    if ((e instanceof SocketTimeoutException))
    {
      this.listener.onResult(5, null);
    }else{
      this.listener.onResult(8, null);
      WoLog.logError("check user response on error");
    }
  }

  @Override
  public void onSuccess(InputStream response)
  {
    if (response != null)
    {
      String responseStr = StreamUtils.readStreamToString(response);
      if (!responseStr.equals(""))
      {
        // The decryption key comes from the shared config at reply time and is not captured with
        // the request. A null parse result reports 9999. Otherwise the server's resCode is passed
        // on with the response, and it must be numeric for Integer.valueOf.
        AuthResponse authResponse = JsonParser.parseResponse(responseStr, FlowRequests.config.getEntrcyKey());
        if (authResponse != null)
          this.listener.onResult(Integer.valueOf(authResponse.getResCode()), authResponse);
        else
          this.listener.onResult(9999, null);
      }
      else
      {
        // An empty body reports 1, which is kept apart from a missing stream, which reports 8.
        this.listener.onResult(1, null);
      }
    }
    else
    {
      WoLog.logDebug("check user response FAILED");
      this.listener.onResult(8, null);
    }
  }
}
