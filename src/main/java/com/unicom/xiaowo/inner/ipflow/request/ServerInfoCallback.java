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
  final String unikey;

  ServerInfoCallback(DataCallback dataCallback, String unikey)
  {
    this.listener = dataCallback;
    this.unikey = unikey;
  }

  @Override
  public void onError(Exception paramException)
  {
    paramException.printStackTrace();
    this.listener.onData(Integer.valueOf(8), null);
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
        dataResponse = JsonParser.parseDataResponse(resString, this.unikey);
        if (dataResponse != null)
          this.listener.onData(Integer.valueOf(dataResponse.getResCode()), dataResponse);
        else
          this.listener.onData(Integer.valueOf(9999), null);
      }
      else
      {
        this.listener.onData(Integer.valueOf(1), null);
      }
    }
    else
    {
      WoLog.logDebug("get server info response FAILED");
      this.listener.onData(Integer.valueOf(8), null);
    }
  }
}
