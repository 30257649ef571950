/*
 * Converts the getUserFlowTraffic.do reply into an SdkResult call with a numeric code and a JSON
 * string whose rescode matches that code. On success the server's JSON is kept, but rescode is
 * rewritten from "0000" to 0. Any other server code becomes 1014 with a fixed message. Empty or
 * missing bodies and malformed JSON become 9999.
 */
package com.unicom.xiaowo.inner.ipflow.request;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class FlowTrafficCallback
  implements HttpCallback
{
  final SdkResult listener;

  FlowTrafficCallback(SdkResult result)
  {
    this.listener = result;
  }

  @Override
  public void onError(Exception error)
  {
    // A network failure always reports 1013, and the log line allows a null error.
    WoLog.logError("get user flow traffic response on error with :" + (error == null ? "" : error.getMessage()));
    this.listener.onResult(1013, "网络连接错误");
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
            // getString throws JSONException when rescode is absent, and the catch then reports
            // 9999. Putting an int replaces the string rescode, so callers see 0 or 1014 as
            // numbers.
            if (resultObj.getString("rescode").equals("0000"))
            {
                resultObj.put("rescode",0);
                this.listener.onResult(0, resultObj.toString());
            }
            else
            {
                resultObj.put("rescode",1014);
                resultObj.put("resmsg","系统繁忙，请稍后再试");
                this.listener.onResult(1014, resultObj.toString());
            }
        }else{
          JSONObject resultObj = new JSONObject();
          resultObj.put("rescode",9999);
          resultObj.put("resmsg","系统异常");
          this.listener.onResult(9999, resultObj.toString());
          WoLog.logDebug("getProvince response FAILED");
        }

      }else{
        JSONObject resultObj = new JSONObject();
        resultObj.put("rescode",9999);
        resultObj.put("resmsg","系统异常");
        this.listener.onResult(9999, resultObj.toString());
        WoLog.logDebug("getProvince response FAILED");
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      // A literal string is used because JSONObject.put declares JSONException, and a second
      // failure inside this catch would escape onSuccess.
      this.listener.onResult(9999, "{\"rescode\":9999,\"resmsg\":\"系统异常\"}");
    }
  }
}
