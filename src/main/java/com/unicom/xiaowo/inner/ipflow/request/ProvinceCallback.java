/*
 * Handles the getRegionInfo.do reply. On success it stores data.province in the shared
 * FlowRequests.config and passes the server JSON, with rescode rewritten to 0, to an SdkResult.
 * Other server codes become 1014, empty or missing bodies become 9999, and network errors become
 * 1013. The listener may be null: every call to it is guarded, and the province is stored in
 * either case.
 */
package com.unicom.xiaowo.inner.ipflow.request;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.http.HttpCallback;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.tools.StreamUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class ProvinceCallback
  implements HttpCallback
{
  final SdkResult listener;

  ProvinceCallback(SdkResult result)
  {
    this.listener = result;
  }

  @Override
  public void onError(Exception e)
  {
    e.printStackTrace();
    WoLog.logError("get province response on error");
    if (this.listener != null)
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
            if (resultObj.getString("rescode").equals("0000"))
            {
                resultObj.put("rescode",0);
                // The province is written before the listener runs, into whatever store
                // FlowRequests.config holds now. If data or province is missing, the catch reports
                // 9999 even though rescode was "0000".
                FlowRequests.config.setProvinceInfo(resultObj.getJSONObject("data").getString("province"));
                if (this.listener != null)
                    this.listener.onResult(0, resultObj.toString());
            }
            else
            {
                // Any code other than "0000" overwrites both rescode and resmsg, so the server's
                // own message is not passed on.
                resultObj.put("rescode",1014);
                resultObj.put("resmsg","系统繁忙，请稍后再试");
                if (this.listener != null)
                    this.listener.onResult(1014, resultObj.toString());
            }
        }else{
          JSONObject resultObj = new JSONObject();
          resultObj.put("rescode",9999);
          resultObj.put("resmsg","系统异常");
          if (this.listener != null)
            this.listener.onResult(9999, resultObj.toString());
          WoLog.logDebug("getProvince response FAILED");
        }

      }else{
        JSONObject resultObj = new JSONObject();
        resultObj.put("rescode",9999);
        resultObj.put("resmsg","系统异常");
        if (this.listener != null)
          this.listener.onResult(9999, resultObj.toString());
        WoLog.logDebug("getProvince response FAILED");
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      if (this.listener != null)
        this.listener.onResult(9999, "{\"rescode\":9999,\"resmsg\":\"系统异常\"}");
    }
  }
}
