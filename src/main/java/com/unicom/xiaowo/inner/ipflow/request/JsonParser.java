/*
 * Turns server reply strings into response objects and reads values from stored JSON. Each reply
 * carries rescode and resmsg, and data is read only on the success code. Data is decrypted with
 * the caller's key for AuthResponse and StatusResponse, or kept as raw JSON array text for
 * DataResponse. On a parse failure the parse methods return null, so callers must check for it.
 */
package com.unicom.xiaowo.inner.ipflow.request;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.response.AuthResponse;
import com.unicom.xiaowo.inner.ipflow.response.DataResponse;
import com.unicom.xiaowo.inner.ipflow.response.StatusResponse;
import com.unicom.xiaowo.inner.ipflow.tools.crypto.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 解析类
 *
 */
public class JsonParser {

    public static AuthResponse parseResponse(String response,String key) {
        AuthResponse authorization = new AuthResponse();
        // A missing rescode or resmsg throws, and any exception, including one from
        // decryptWithKey, gives null rather than a partial object.
        try {
            JSONObject data = new JSONObject(response);
            String resCode = data.getString("rescode");
            authorization.setResCode(resCode);
            authorization.setResMsg(data.getString("resmsg"));
            if (resCode.equals("0000")) { // 0000:代表成功
                authorization.setData(CryptoUtils.decryptWithKey(data.getString("data"),key));
            }else {
                // A failure code still returns an object with its code and message set, which
                // callers can tell apart from a null parse failure.
                authorization.setData(null);
            }
        } catch (JSONException e) {
            authorization = null;
            e.printStackTrace();
        }catch (Exception e) {
            authorization = null;
            e.printStackTrace();
        }
        return authorization;
    }

    /**
     * 解析base http请求   (不加密解密)
     */
    public static DataResponse parseBaseResponse(String response) {
        DataResponse baseHttpResponse = new DataResponse();
        try {
            JSONObject resData = new JSONObject(response);
            String resCode = resData.getString("rescode");
            baseHttpResponse.setResCode(resCode);
            baseHttpResponse.setResMsg(resData.getString("resmsg"));
            // On any other code, data keeps DataResponse's default. Only JSONException is caught
            // here, so other exceptions reach the caller. A success reply whose data is not an
            // array returns null.
            if (resCode.equals("0000") ) { // 0000:代表成功
                baseHttpResponse.setData(resData.getJSONArray("data").toString());
            }
            return baseHttpResponse;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析data json串
     *
     * @param response
     * @return
     */
    public static StatusResponse parseDataResponse(String response,String key) {
        StatusResponse statusHttpResponse = new StatusResponse();
        try {
            JSONObject resData = new JSONObject(response);
            String resCode = resData.getString("rescode");
            statusHttpResponse.setResCode(resCode);
            statusHttpResponse.setResMsg(resData.getString("resmsg"));
            if (resCode.equals("0000") ) { // 0000:代表成功
                statusHttpResponse.setData(CryptoUtils.decryptWithKey(resData.getString("data"),key));
            } else {
                // Unlike parseResponse, a failure code yields empty data rather than null.
                statusHttpResponse.setData("");
            }
        } catch (JSONException e) {
            statusHttpResponse = null;
            e.printStackTrace();
        }catch (Exception e) {
            statusHttpResponse = null;
            e.printStackTrace();
        }
        return statusHttpResponse;
    }

    /**
     *
     * @param serverInfo 包含 srvList 的 json 串
     * @param protocol 与 protocol 比较
     * @param proxy 与 proxy 比较
     * @return 匹配的服务；无匹配时为列表最后一项
     */
    public static JSONObject findService(String serverInfo, int protocol, int proxy) {
        JSONObject object = null;
        try {
            if (TextUtils.isEmpty(serverInfo)){
                return object;
            }
            JSONObject jsonObject = new JSONObject(serverInfo);
            if (jsonObject.has("srvList")) {
                JSONArray array = jsonObject.getJSONArray("srvList");
                for (int i = 0; i < array.length(); i++) {
                    // object keeps the last element examined, so a list with no match returns its
                    // final entry. For example, with entries (proxy 0, protocol 1) and (proxy 1,
                    // protocol 1), asking for protocol 2 and proxy 0 returns the second entry.
                    // Empty input, a missing srvList or an empty list return null. An entry
                    // lacking proxy or protocol throws, which ends the loop and returns that
                    // entry.
                    object = (JSONObject) array.get(i);
                    if (object.getInt("proxy") == proxy  && object.getInt("protocol") == protocol ) {
                        return object;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static String getPid(String flowOrder) {
        String pid = "";
        try {
            if (TextUtils.isEmpty(flowOrder)){
                return pid;
            }
            // Only the first element of the array is examined. Empty input, an empty array, a
            // missing pid or malformed JSON all return "".
            JSONArray array = new JSONArray(flowOrder);
            if (array.length() > 0) {
                JSONObject object = (JSONObject) array.get(0);
                if (object != null){
                    if (object.has("pid")){
                        pid = object.getString("pid");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pid;
    }

}
