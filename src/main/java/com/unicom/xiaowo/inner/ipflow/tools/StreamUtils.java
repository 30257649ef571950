/*
 * Helpers for turning raw results into usable values: one drains an InputStream into a String, the
 * other looks up a service entry in a JSON result and returns its ip and port.
 */
package com.unicom.xiaowo.inner.ipflow.tools;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.request.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamUtils {

    /**
     * 读取流中的内容并返回字符串
     */
    public static String readStreamToString(InputStream in) {

        // Reads in 1024-byte chunks until end of stream and decodes with the platform default
        // charset; the input stream is always closed in finally, and any read failure yields the
        // empty string.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            out.flush();

            String content = new String(out.toByteArray());
            out.close();
            WoLog.logDebug("content:" + content);
            return content;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从json结果中查找对应的服务并返回其ip和端口
     */
    public static String[] parseIpPort(String jsonResult, int protocol, int proxy) {
        JSONObject service = JsonParser.findService(jsonResult, protocol, proxy);
        // Returns {ip, port} as strings, or null when no matching service is found or either key
        // is missing, since getString throws JSONException on a missing key.
        if (service != null) {
            try {
                return new String[]{service.getString("ip"), service.getString("port")};
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
