/*
 * Reads the reply to the raw province-list GET and returns its data array, serialized back to a
 * JSON string, through a StringCallback. This reply marks success with resultcode "0" rather than
 * the rescode "0000" used by the other endpoints. Every failure yields the empty string.
 */
package com.unicom.xiaowo.inner.ipflow.request;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class ProvinceListCallback
  implements HttpCallback
{
  final StringCallback listener;

  ProvinceListCallback(StringCallback stringCallback)
  {
    this.listener = stringCallback;
  }

  @Override
  public void onError(Exception e)
  {
    e.printStackTrace();
    this.listener.onStringReady("");
    WoLog.logError("get province response on error");
  }

  @Override
  public void onSuccess(InputStream response)
  {
    try
    {
      if (response != null)
      {
        String str = StreamUtils.readStreamToString(response);
        if (!str.equals(""))
        {
          JSONObject resultObj = new JSONObject(str);
          // A success code whose data is missing or is not an array throws JSONException, so it
          // also ends in "". An empty array gives "[]", which differs from the failure value "".
          if (resultObj.getString("resultcode").equals("0"))
          {
            String provinceList = resultObj.getJSONArray("data").toString();
            this.listener.onStringReady(provinceList);
          }
          else
          {
            this.listener.onStringReady("");
          }
        }
        else
        {
          this.listener.onStringReady("");
          WoLog.logDebug("getProvince response FAILED");
        }
      }
      else
      {
        this.listener.onStringReady("");
        WoLog.logDebug("getProvince response FAILED");
      }
    }
    catch (JSONException e)
    {
      this.listener.onStringReady("");
      e.printStackTrace();
    }

  }
}
