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

  UserFlowInfoCallback(StatusCallback paramStatusCallback)
  {
    this.listener = paramStatusCallback;
  }

  @Override
  public void onError(Exception paramException)
  {
    paramException.printStackTrace();
    this.listener.onStatus(1, false, null);
    WoLog.logError("get user flow info response on error");
  }

  @Override
  public void onSuccess(InputStream paramInputStream)
  {
    if (paramInputStream != null)
    {
      String str = StreamUtils.readStreamToString(paramInputStream);
      if (!str.equals(""))
      {
        DataResponse localDataResponse = JsonParser.parseBaseResponse(str);
        if (localDataResponse != null)
        {
          if (localDataResponse.getData() != null)
            this.listener.onStatus(0, true, localDataResponse);
          else
            this.listener.onStatus(0, false, localDataResponse);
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
