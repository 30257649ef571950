/*
 * Builds and sends signed HTTP requests and hands each reply to a matching HttpCallback class in
 * this package. Each public method first replaces the static config with a new ConfigStore for the
 * given context and reads channel, appid and keys from it. It then signs a header from reqTime,
 * channel, version and appid, fills a body, and posts to a path under the base URL. Callbacks such
 * as CheckUserCallback and ProvinceCallback read config when the reply arrives, so a later call
 * replaces the store they see. No method returns a value; results come back only through the
 * callbacks.
 */
package com.unicom.xiaowo.inner.ipflow.request;

import android.annotation.SuppressLint;
import android.content.Context;

import com.unicom.xiaowo.inner.ipflow.config.AppConfig;
import com.unicom.xiaowo.inner.ipflow.callback.DataCallback;
import com.unicom.xiaowo.inner.ipflow.callback.ResultCallback;
import com.unicom.xiaowo.inner.ipflow.callback.StatusCallback;
import com.unicom.xiaowo.inner.ipflow.log.common.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.http.HttpManager;
import com.unicom.xiaowo.inner.ipflow.http.HttpRequester;
import com.unicom.xiaowo.inner.ipflow.http.RequestParams;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;
import com.unicom.xiaowo.inner.ipflow.tools.DeviceInfo;
import com.unicom.xiaowo.inner.ipflow.tools.crypto.CryptoUtils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FlowRequests
{
    /**
     * This field is shared by every request method and by the response callbacks. It stays null
     * until a public method has run. getChannel, getBaseUrl and getProvinceUrl all dereference it,
     * so they may only be called after it is assigned.
     */
    static ConfigStore config;

    public static void checkUser(Context context, String phone, String imsi, ResultCallback callBack)
    {
        config = new ConfigStore(context);
        HttpRequester httpRequester = new HttpRequester();
        HttpManager httpManager = new HttpManager(httpRequester);
        // reqTime goes into both the header and the signed string, so one value must serve both.
        // Generating a new one in between would make sign cover a different time from the one
        // sent.
        String reqTime = timestamp();

        String cpid = getChannel(context);
        String imei = DeviceInfo.getImei(context);
        String appid = config.getAppid();
        String sign = sign(cpid, reqTime, appid);

        // The header fields are the same in every POST request. The literal version here must
        // match the "3.0" that sign concatenates, or the signature no longer covers the version
        // that is sent.
        RequestParams header = new RequestParams();
        header.init();
        header.put("reqTime", reqTime);
        header.put("channel", cpid);
        header.put("version", "3.0");
        header.put("sign", sign);
        header.put("appid", appid);

        RequestParams body = new RequestParams();
        body.init();
        if (imei != null) {
            body.put("imei", imei);
        }
        if (imsi != null) {
            body.put("imsi", imsi);
        }
        // A phone of exactly 24 characters is sent unchanged. Any other length is replaced by the
        // stored getPhoneNumEncry value. A null phone throws NullPointerException here.
        if (phone.length() != 24)
            body.put("phone", config.getPhoneNumEncry());
        else
            body.put("phone", phone);
        body.put("osType", "Android");
        body.put("sysVersion", String.valueOf(AppConfig.SDK_VERSION));
        body.put("sdkVersion", "1.0_20170502");
        body.put("idkey", config.getIdKey());
        // The 1296000000 ms threshold equals 15 days. If the stored token time is at least that
        // far in the past, lastReqTime is sent as "0". A stored value of 0 also takes this branch.
        // Otherwise the stored millisecond value is sent as text.
        if (System.currentTimeMillis() - config.getLastGetTokenTime() >= 1296000000) {
            body.put("lastReqTime", "0");
        }
        else {
            body.put("lastReqTime",String.valueOf(config.getLastGetTokenTime()));
        }

        httpManager.sendRequest(buildUrl("chkUser.do"), "POST", header, body, new CheckUserCallback(callBack));
    }

    public static void queryUserFlowInfo(Context context, String phone, String imsi, StatusCallback statusCallBack)
    {
        config = new ConfigStore(context);
        HttpRequester httpRequester = new HttpRequester();
        HttpManager httpManager = new HttpManager(httpRequester);

        // 封装请求头文件
        String reqTime = timestamp();
        String cpid = getChannel(context);
        String imei = DeviceInfo.getImei(context);
        String appid = config.getAppid();
        String sign = sign(cpid, reqTime, appid);

        RequestParams header = new RequestParams();
        header.init();
        header.put("reqTime", reqTime);
        header.put("channel", cpid);
        header.put("version", "3.0");
        header.put("sign", sign);
        header.put("appid", appid);

        // 封装请求体
        RequestParams body = new RequestParams();
        body.init();
        if (imei != null) {
            body.put("imei", imei);
        }
        if (imsi != null) {
            body.put("imsi", imsi);
        }
        // Unlike checkUser and getServerInfo, the phone is sent exactly as passed, with no length
        // check. The body also has no idkey or lastReqTime fields.
        body.put("phone", phone);
        body.put("osType", "Android");
        body.put("sysVersion", String.valueOf(AppConfig.SDK_VERSION));
        body.put("sdkVersion", "1.0_20170502");

        httpManager.sendRequest(buildUrl("getUserFlowInfo.do"), "POST", header, body, new UserFlowInfoCallback(statusCallBack));
    }

    public static void getPhoneNumberByNetInfo(Context context, StringCallback callback)
    {
        config = new ConfigStore(context);
        HttpRequester httpRequester = new HttpRequester();
        HttpManager httpManager = new HttpManager(httpRequester);
        String reqTime = timestamp();
        String cpid = getChannel(context);
        String appid = config.getAppid();
        String sign = sign(cpid, reqTime, appid);

        RequestParams header = new RequestParams();
        header.init();
        header.put("reqTime", reqTime);
        header.put("channel", cpid);
        header.put("version", "3.0");
        header.put("sign", sign);
        header.put("appid", appid);

        // Only the platform fields go in this body; no phone, imei or imsi is sent.
        RequestParams body = new RequestParams();
        body.init();
        body.put("osType", "Android");
        body.put("sysVersion", String.valueOf(AppConfig.SDK_VERSION));
        body.put("sdkVersion", "1.0_20170502");

        // unikey: fixed prefix followed by 26 random hex digits
        String unikey = "010005";
        // The 6 fixed characters plus 26 hex digits make a 32-character unikey. A new one is drawn
        // from SecureRandom on every call and travels as a query parameter on the URL, not in the
        // body.
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 26; i++)
        {
            int intRes = random.nextInt(hexDigits.length);
            unikey = unikey + hexDigits[intRes];
        }
        httpManager.sendRequest(buildUrl("getPhoneNumByNetInfo.do?unikey=" + unikey), "POST", header, body, new PhoneNumberCallback(callback));
    }

    public static void getRegionInfo(Context context, SdkResult result)
    {
        config = new ConfigStore(context);
        HttpRequester httpRequester = new HttpRequester();
        HttpManager httpManager = new HttpManager(httpRequester);
        String reqTime = timestamp();
        String cpid = getChannel(context);
        String appid = config.getAppid();
        String sign = sign(cpid, reqTime, appid);

        RequestParams header = new RequestParams();
        header.init();
        header.put("reqTime", reqTime);
        header.put("channel", cpid);
        header.put("version", "3.0");
        header.put("sign", sign);
        header.put("appid", appid);

        RequestParams body = new RequestParams();
        body.init();
        body.put("osType", "Android");
        body.put("sysVersion", String.valueOf(AppConfig.SDK_VERSION));
        body.put("sdkVersion", "1.0_20170502");

        // ProvinceCallback writes the returned province into config, so the store assigned by this
        // call is the one updated only if no other request replaces config before the reply
        // arrives.
        httpManager.sendRequest(buildUrl("getRegionInfo.do"), "POST", header, body,new ProvinceCallback(result));


    }

    public static void getUserFlowTraffic(Context context, String imsi, SdkResult sdkResult)
    {
        config = new ConfigStore(context);
        HttpRequester httpRequester = new HttpRequester();
        HttpManager httpManager = new HttpManager(httpRequester);
        String reqTime = timestamp();
        String imei = DeviceInfo.getImei(context);
        String cpid = getChannel(context);
        String appid = config.getAppid();
        String sign = sign(cpid, reqTime, appid);

        RequestParams header = new RequestParams();
        header.init();
        header.put("reqTime", reqTime);
        header.put("channel", cpid);
        header.put("version", "3.0");
        header.put("sign", sign);
        header.put("appid", appid);

        RequestParams body = new RequestParams();
        body.init();
        // The phone is always the stored getPhoneNumEncry value, since this method takes no phone
        // argument.
        body.put("phone", config.getPhoneNumEncry());
        if (imei != null) {
            body.put("imei", imei);
        }
        if (imsi != null) {
            body.put("imsi", imsi);
        }
        body.put("osType", "Android");
        body.put("sysVersion", String.valueOf(AppConfig.SDK_VERSION));
        body.put("sdkVersion", "1.0_20170502");

        httpManager.sendRequest(buildUrl("getUserFlowTraffic.do"), "POST", header, body, new FlowTrafficCallback(sdkResult));
    }

    public static void getProvinceList(Context context, StringCallback stringCallback)
    {
        config = new ConfigStore(context);
        String cpid = getChannel(context);
        String appid = config.getAppid();
        // Unlike the other requests, this one is an unsigned GET built by string concatenation
        // onto getProvinceUrl. It sends the stored unencrypted phone as usercode, plus cpid and
        // appid, with an empty body. ProvinceListCallback expects a resultcode/data reply rather
        // than rescode.
        new HttpManager(new HttpRequester()).sendRawRequest(getProvinceUrl() + "&usercode=" + config.getPhoneNumNotEncry() + "&cpid=" + cpid + "&appid=" + appid, "GET", "", new ProvinceListCallback(stringCallback));
    }

    public static void getServerInfo(Context context, String phone, String imsi, DataCallback dataCallback)
    {
        config = new ConfigStore(context);

        String reqTime = timestamp();
        String cpid = getChannel(context);

        //加密密钥
        String key = config.getEntrcyKey();
        String imei = DeviceInfo.getImei(context);
        String appid = config.getAppid();
        String sign = sign(cpid, reqTime, appid);

        RequestParams header = new RequestParams();
        header.init();
        header.put("reqTime", reqTime);
        header.put("channel", cpid);
        header.put("version", "3.0");
        header.put("sign", sign);
        header.put("appid", appid);

        RequestParams body = new RequestParams();
        body.init();
        if (imei != null) {
            body.put("imei", imei);
        }
        if (imsi != null) {
            body.put("imsi", imsi);
        }
        if (phone.length() != 24)
            body.put("phone", config.getPhoneNumEncry());
        else
            body.put("phone", phone);
        body.put("osType", "Android");
        body.put("sysVersion", String.valueOf(AppConfig.SDK_VERSION));
        body.put("sdkVersion", "1.0_20170502");
        // If encrypting the stored token throws, the stack trace is printed and the request still
        // goes out without a token field.
        try {
            body.put("token", CryptoUtils.encryptWithKey(config.getTokenInfo(), config.getEntrcyKey()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        body.put("protocol", "1,2");
        body.put("proxy", "1");
        body.put("domain", "");
        // The key was read before sending and is handed to ServerInfoCallback. The reply is
        // therefore decrypted with this call's key even if config is replaced meanwhile.
        // CheckUserCallback instead reads its key when the reply arrives.
        new HttpManager(new HttpRequester()).sendRequest(buildUrl("getServerInfo.do"), "POST", header, body, new ServerInfoCallback(dataCallback, key));
    }

    @SuppressLint("SimpleDateFormat")
    private static String timestamp()
    {
        // The result is ten digits of month, day, hour, minute and second in the default time
        // zone, with no year. Two calls within the same second give the same value.
        return new SimpleDateFormat("MMddHHmmss").format(new Date());
    }

    private static String getChannel(Context context)
    {
        // The context argument is not used. The channel is the cpid from the shared config, so
        // config must already be assigned.
        return config.getCpid();
    }

    private static String getBaseUrl() {
        // Debug mode 1 selects the first host, and any other value selects the second.
        return config.getDebugMode() == 1 ? "http://203.0.113.1:9093/wf-service/proxy/" : "http://proxy.service.example:9093/wf-service/proxy/";
    }

    private static String getProvinceUrl() {
        // Here mode 0 selects the first URL and any other value the second. This is the opposite
        // comparison to getBaseUrl, which tests for 1.
        return config.getDebugMode() == 0 ? "http://store.service.example:8180/server/store/servicedata.do?serviceid=getPidProvinceForbid" : "http://203.0.113.2:50010/server/store/servicedata.do?serviceid=getPidProvinceForbid";
    }


    private static String sign(String channel, String reqTime, String appid)
    {
        // The MD5 input is reqTime, channel, version and appid joined in that order with no
        // separators. For example, reqTime "R", channel "C" and appid "A" give "RC3.0A".
        String str = reqTime + channel + "3.0" + appid;
        return DeviceInfo.md5(str);
    }

    private static String buildUrl(String path)
    {
        // path is appended as given, so a query string such as the unikey in
        // getPhoneNumberByNetInfo rides along on the base URL.
        return getBaseUrl() + path;
    }

}
