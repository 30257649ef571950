/*
 * Extracts a phone number from the getPhoneNumByNetInfo.do reply and hands it to a StringCallback.
 * Every failure delivers the empty string: a network error, a missing or empty body, a rescode
 * other than "0000", or malformed JSON. Callers can only test for "" and cannot tell these causes
 * apart.
 */
package com.unicom.xiaowo.inner.ipflow.request;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class PhoneNumberCallback
  implements HttpCallback
{
  final StringCallback listener;

  PhoneNumberCallback(StringCallback stringCallback)
  {
    this.listener = stringCallback;
  }

  @Override
  public void onError(Exception e)
  {
    e.printStackTrace();
    WoLog.logError("get phone number by net info response on error");
    this.listener.onStringReady("");
  }

  @Override
  public void onSuccess(InputStream response)
  {
    if (response != null)
    {
      String str = StreamUtils.readStreamToString(response);
      if (!str.equals(""))
      {
        try
        {
          JSONObject resultObj = new JSONObject(str);
          if (resultObj.getString("rescode").equals("0000"))
          {
            // data is read as a string and then parsed as a second JSON object. If data or its
            // phone field is missing, the JSONException below also delivers "".
            String phone = new JSONObject(resultObj.getString("data")).getString("phone");
            this.listener.onStringReady(phone);
          }
          else
          {
            this.listener.onStringReady("");
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
          this.listener.onStringReady("");
          WoLog.logDebug("get phone number response FAILED");
        }
      }
      else
      {
        this.listener.onStringReady("");
        WoLog.logDebug("get phone number response FAILED");
      }
    }
    else
    {
      this.listener.onStringReady("");
      WoLog.logDebug("get phone number response FAILED");
    }
  }
}
