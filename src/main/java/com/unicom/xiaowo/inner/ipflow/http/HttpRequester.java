/*
 * Performs the network I/O in two styles. openStream, and requestJson on top of it, use
 * HttpURLConnection synchronously and return the response stream. post uses a static Apache
 * HttpClient, built lazily with the system trust store, and hands each exchange to PostRunnable on
 * a new thread, which reports back through a ResponseHandler.
 */
package com.unicom.xiaowo.inner.ipflow.http;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.tools.DeviceInfo;

/**
 * 网络请求类，支持两种get及post请求
 */
public class HttpRequester {


    /**
     * Send a request to the url, with header and body
     */
    public InputStream requestJson(String url, RequestParams headers,
                                          RequestParams params, String method, String encoding, int timeout) throws IOException {
        // headers and params become the header and body members of one JSON object, serialized to
        // a string and sent as the request body.
        return openStream(url, buildRequestJson(headers, params), method, encoding, timeout);

    }

    public InputStream openStream (String urlStr, String params, String method, String encoding, int timeout) throws IOException {
        InputStream inputStream = null;
        // Only the exact, case-sensitive "GET" takes this branch; any other value, "get" included,
        // writes a body, and setDoOutput makes the connection send it as a POST.
        if ("GET".equals(method)) {
            URL url = new URL(urlStr);

            WoLog.logDebug("request url: "+urlStr);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // This branch sends no body and sets no timeouts; getInputStream throws IOException
            // for error statuses.
            conn.connect();
            inputStream = conn.getInputStream();

        } else {
            WoLog.logDebug("request url: " + urlStr);
            WoLog.logDebug("request params: " + params);

            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("Content-Type", "text/json;charset=utf-8");
            // Content-Length counts bytes, not characters
            byte[] paramBytes = params.getBytes();
            conn.setRequestProperty("Content-Length",
                    Integer.toString(paramBytes.length));
            conn.setUseCaches(false);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(paramBytes);
            out.flush();
            out.close();

            // Any other status, 201 or 204 included, yields a null return rather than an
            // exception, so callers must check the stream.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
            }
        }
        return inputStream;
    }

    /**
     * A JSONException is printed and swallowed. A null RequestParams gives null from
     * buildJsonObject, and org.json's put with null removes the key, so that member is left out.
     */
    public static String buildRequestJson(RequestParams headers,RequestParams params){
        JSONObject obj = new JSONObject();
        try {
            obj.put("header", buildJsonObject(headers));
            obj.put("body",buildJsonObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static JSONObject buildJsonObject(RequestParams params){
        if(params == null){
            return null;
        }
        JSONObject obj = new JSONObject();
        // Entries are copied in index order; a repeated key overwrites the earlier value, so the
        // last one wins.
        for(int i=0;i<params.size();i++){
            try {
                obj.put(params.getKey(i),params.getValue(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    public static HttpClient client;

    public void post(Context context,String path, String apiName, HttpEntity entity, final ResponseHandler handler) {
        if(DeviceInfo.getNetworkType(context)!=null){
            // The client is built on the first post only, so the timeouts picked from that call's
            // apiName apply to every later post; if creation fails, client stays null and the next
            // post retries.
            if(client == null){
                client = createHttpClient(apiName);
            }
            String url = "https://api.service.example/user/uac/user/" + path;
            HttpPost post = new HttpPost(url);
                // Returns before any response; the result arrives later as a Message on the
                // handler.
                new Thread(new PostRunnable(this,post,entity,handler)).start();
        }else{
            // Without a network, onFailure runs directly on the calling thread with status 1
            // instead of going through a Message.
            handler.onFailure(1, null, "网络异常", new Throwable("网络异常"));
        }
    }

    private static HttpClient createHttpClient(String apiName) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // This store is empty; real validation uses TlsSocketFactory's own context, which is
            // built on the system trust store.
            trustStore.load(null, null);
            SSLSocketFactory sf = new TlsSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            // Names containing any of these substrings get 1 s to lease a pooled connection, 2 s
            // to connect and 3 s of read inactivity; all other names get 5 s, 10 s and 10 s.
            if(apiName.contains("one_key_reg") || apiName.contains("sms_code_login") || apiName.contains("get_sms_code")){
                ConnManagerParams.setTimeout(params, 1000);
                HttpConnectionParams.setConnectionTimeout(params, 2000);
                HttpConnectionParams.setSoTimeout(params, 3000);
            }else{
                ConnManagerParams.setTimeout(params, 5000);
                HttpConnectionParams.setConnectionTimeout(params, 10000);
                HttpConnectionParams.setSoTimeout(params, 10000);
            }
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            String errorMsg = e != null? e.getMessage():"";
            WoLog.logError("error msg:"+errorMsg);
            return null;
        }
    }

}
