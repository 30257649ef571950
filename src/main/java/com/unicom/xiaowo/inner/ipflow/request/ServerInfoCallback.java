/*
 * Decrypts and parses the getServerInfo.do reply with the key captured when the request was built,
 * then reports a code plus a StatusResponse to a DataCallback. A null stream or a network error
 * gives 8, and an empty body gives 1. An unparsable body gives 9999; otherwise the server's own
 * resCode is passed on.
 */
package com.unicom.xiaowo.inner.ipflow.request;

import com.unicom.xiaowo.inner.ipflow.callback.DataCallback;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.response.StatusResponse;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils;

import java.io.InputStream;

final class ServerInfoCallback
  implements HttpCallback
{
  final DataCallback listener;
  /**
   * The key is held per request, so a later FlowRequests call that replaces the shared config
   * cannot change which key decrypts this reply.
   */
  final String key;

  ServerInfoCallback(DataCallback dataCallback, String key)
  {
    this.listener = dataCallback;
    this.key = key;
  }

  @Override
  public void onError(Exception e)
  {
    e.printStackTrace();
    this.listener.onData(8, null);
    WoLog.logError("get server info response on error");
  }

  @Override
  public void onSuccess(InputStream response)
  {
    StatusResponse dataResponse;
    if (response != null)
    {
      String resString = StreamUtils.readStreamToString(response);
      if (!resString.equals(""))
      {
        dataResponse = JsonParser.parseDataResponse(resString, this.key);
        if (dataResponse != null)
          this.listener.onData(Integer.valueOf(dataResponse.getResCode()), dataResponse);
        else
          this.listener.onData(9999, null);
      }
      else
      {
        this.listener.onData(1, null);
      }
    }
    else
    {
      WoLog.logDebug("get server info response FAILED");
      this.listener.onData(8, null);
    }
  }
}
