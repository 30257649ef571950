/*
 * Drives one free-data session on Android, from SDK setup through identifying the subscriber,
 * checking plan and order caches, querying the server, and starting or stopping a local proxy that
 * WebViews are pointed at. Each call to initWithImsi bumps the static sequence and hands that
 * value as taskId to every async callback, so results from an older run are dropped in
 * dispatchResult. Persistent state lives in ConfigStore, and progress and outcomes all pass
 * through dispatchResult. A shared main-looper Handler carries log events (what 0), the
 * session-finish message (what 1) and 120-second timeouts (what 4 and 5), which are cancelled once
 * a final result code is dispatched.
 */
package com.unicom.xiaowo.inner.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.unicom.xiaowo.inner.ipflow.config.AppConfig;
import com.unicom.xiaowo.inner.ipflow.log.LogReporter;
import com.unicom.xiaowo.inner.ipflow.log.common.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.response.LogEvent;
import com.unicom.xiaowo.inner.ipflow.http.HttpManager;
import com.unicom.xiaowo.inner.ipflow.http.HttpRequester;
import com.unicom.xiaowo.inner.ipflow.http.ResponseHandler;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkListener;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.interfaces.StringCallback;
import com.unicom.xiaowo.inner.ipflow.proxy.WebViewProxy;
import com.unicom.xiaowo.inner.ipflow.request.FlowRequests;
import com.unicom.xiaowo.inner.ipflow.request.JsonParser;
import com.unicom.xiaowo.inner.ipflow.security.RequestSigner;
import com.unicom.xiaowo.inner.ipflow.tools.DeviceInfo;
import com.unicom.xiaowo.inner.ipflow.tools.WoProxyUtils;
import com.unicom.xiaowo.inner.ipflow.tools.crypto.CryptoUtils;
import com.unicom.xiaowo.inner.ui.WebViewDialog;

import java.nio.charset.UnsupportedCharsetException;
import java.util.MissingFormatArgumentException;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: the handler, proxy utility, sequence, serviceType, timeoutFlag and
 * startTime are static, so they are shared by every caller and survive re-initialisation, while
 * the per-session flags below are reset on the instance.
 */
public class IpFlowSys {

    private static IpFlowSys instance;
    private String imsi = "";
    
    Context context;
    WebViewDialog webDialog;

    private static WoProxyUtils proxyUtils = null;

    /**
     * Last value passed to postProxyState (0 starts the proxy in controlProxy, any other value
     * closes it); needInit and restartProxy read it back.
     */
    private static int serviceType = 1;

    /**
     * Retry counter shared by retryOnError and retryWithDelay; each allows three retries, and
     * callers reset it to 0 before starting a new query chain.
     */
    int retryCount = 0;
    /**
     * Pause between retries, in milliseconds (3 000).
     */
    private int retryDelay = 3 * 1000;
    private SdkListener sdkListener = null;
    /**
     * True until the first non-autoStart init has gone through needInit; after that, needInit may
     * skip re-initialisation.
     */
    private boolean firstInit = true;
    public SdkResult resultCallback = new ResultForwarder(this);

    /**
     * While set, retryWithDelay gives up silently instead of dispatching its final error;
     * refreshIpCache clears it before starting the proxy.
     */
    static boolean timeoutFlag = false;
    /**
     * Generation counter: only callbacks carrying the current value as taskId get past
     * dispatchResult.
     */
    static long sequence = 0;

    /**
     * Lazily created once on the main looper and kept static, so all instances and background
     * threads post to the same queue.
     */
    @SuppressLint("HandlerLeak")
    static Handler handler = null;
    ConfigStore userConfig;

    String phoneNumber = "";
    String serviceUrl = "";

    /**
     * Start of a timed operation in epoch milliseconds, or -1 when none is pending; finishSession
     * consumes it.
     */
    private static long startTime = -1;

    boolean autoStart = false;
    /**
     * 9998 doubles as "no final result yet"; dispatchResult overwrites it only with final codes,
     * and needInit reads it.
     */
    private int resultCode = 9998;
    private String resultMessage = "";
    LogReporter flowListener;
    /**
     * Progress marker set to 1003, 1011 or 1012 as the flow advances and reset to 0 by every final
     * dispatchResult.
     */
    int state = 0;
    /**
     * When true, dispatchResult swallows exactly one call, including a 9998 progress call, and
     * clears the flag.
     */
    boolean ignoreNextResult;
    /**
     * App-supplied listener from init; dispatchResult uses it only if sdkListener is null.
     */
    SdkResult callback;

    /**
     * Called before every handler use, because the static handler is shared and may be touched
     * before construction has finished wiring it.
     */
    private void initHandler() {
        if (null != handler) {
            return;
        }
        handler = new SessionHandler(IpFlowSys.this, Looper.getMainLooper());
    }

    private void initProxyUtils() {
        if (null == proxyUtils) {
            proxyUtils = new WoProxyUtils();
        }
    }

    /**
     * Ensures the proxy utility and handler exist before WebViewProxy.start receives the handler.
     */
    private IpFlowSys() {
        initProxyUtils();
        initHandler();
        WebViewProxy.start(handler, context);
    }

    /**
     * Created on first use; every later call returns the same object.
     */
    public static IpFlowSys getInstance() {
        if (null == instance) {
            instance = new IpFlowSys();
        }
        return instance;
    }

    public boolean init(Context context, String cpid, String appId,
                        String key, boolean autoStart, SdkResult callback) {
        return initWithImsi(context, cpid, appId, key, "", autoStart,
                callback);
    }

    /**
     * Always returns true; outcomes are reported asynchronously through dispatchResult. The IMSI
     * comes from the argument or, when that is empty, from the device.
     */
    public boolean initWithImsi(Context context, String cpid, String appId,
                                String key, String imsi, boolean autoStart, SdkResult callback) {
        WoLog.logDebug("IcSys init");
        WoLog.logInfo("1.0_20170502");
        // Starting a new generation makes every callback still in flight from an earlier init
        // carry a stale taskId, so its results are ignored.
        sequence++;
        final long taskId = sequence;

        // Replaces any previous listener, so from here on dispatchResult routes status to
        // LogResultListener rather than straight to the app callback.
        sdkListener = new LogResultListener(this);
        this.context = context;
        this.userConfig = new ConfigStore(context);
        // reauth reads these three slots back with getCpid, getAppid, getEntrcyKey and passes them in
        // this same order to re-run init, so the pairing must stay symmetric.
        this.userConfig.setCpid(cpid);
        this.userConfig.setAppid(appId);
        this.userConfig.setEntrcyKey(key);
        WebViewProxy.setSdkInited(true);

        this.callback = callback;
        this.autoStart = autoStart;
        // In autoStart mode, value 1 is posted before anything else; postProxyState also stores it
        // as the serviceStatus later written into page URLs.
        if (autoStart) {
            postProxyState(this.context, 1, null, taskId);
        }
        if (TextUtils.isEmpty(imsi)) {
            loadImsi(context);
        } else {
            this.imsi = imsi;
        }
        WoLog.logDebug("imsi:" + this.imsi);


        LogEvent evt = new LogEvent();
        evt.setEventCode("woflow0021");
        evt.setEventName("WoFlowGetImsi");
        evt.setAutoStart(autoStart + "");
        sendEvent(evt);

        // Clears any pending swallow request so the first final result of this run reaches the
        // listeners.
        state = 1003;
        ignoreNextResult = false;
        // Code 9998 is a progress note; dispatchResult returns early on it, so nothing is
        // forwarded.
        dispatchResult(9998, "检查是否缓存过手机号码", false, -1, null, taskId);

        initHandler();
        Message msg = new Message();
        msg.what = 4;
        msg.obj = taskId;
        // Arms a 120 000 ms timeout tagged with this taskId; dispatchResult removes it as soon as
        // any final code is dispatched.
        handler.sendMessageDelayed(msg, 120 * 1000);


        // With no IMSI at all, fall back to the cached phone number or a network lookup.
        if (TextUtils.isEmpty(this.imsi)) {
            fetchPhoneNumber(taskId);
        } else {
            String oldImsi = this.userConfig.getImsi1();
            // The IMSI is treated as unchanged when none was stored yet or it matches the stored
            // one; the current IMSI is then saved.
            if (TextUtils.isEmpty(oldImsi) || this.imsi.equals(oldImsi)) {
                this.userConfig.setImsi1(this.imsi);
                // When nothing needs redoing, the previous result code and message are replayed
                // with the flow-query page (type 3).
                if (!needInit(taskId)) {
                    dispatchResult(resultCode, resultMessage, true,
                            3, null, taskId);
                    return true;
                }
                if (hasCachedPhone(taskId)) {
                    buildUrlForAction(taskId);
                } else {
                    dispatchResult(9998, "检查是否为联通号码", false,
                            -1, null, taskId);
                    // No cached phone: only IMSIs accepted by DeviceInfo.isUnicomImsi go on to
                    // one-key registration; the rest end with 1002.
                    if (DeviceInfo.isUnicomImsi(this.imsi)) {
                        dispatchResult(9998, "该手机号码为联通号码", false,
                                -1, null, taskId);
                        postPhoneHandler(taskId);
                    } else {
                        dispatchResult(1002, "该手机号码非联通号码",
                                true, -1, null, taskId);
                    }
                }
            } else {
                // A stored IMSI that differs means the SIM changed: 1005 with the activation page
                // (type 2), or 1002 when the IMSI is rejected.
                if (DeviceInfo.isUnicomImsi(this.imsi)) {
                    LogEvent evt2 = new LogEvent();
                    evt2.setEventCode("woflow0025");
                    evt2.setStep("2");
                    evt2.setEventName("WoFlowNeedActive");
                    evt2.setAutoStart(autoStart + "");
                    sendEvent(evt2);
                    WoLog.logInfo("flowsdk:0025-2");
                    dispatchResult(1005,
                            "手机号码已变更，请激活", true, 2, null,
                            taskId);
                } else {
                    dispatchResult(1002, "该手机号码非联通号码",
                            true, -1, null, taskId);
                }
            }
        }
        return true;
    }

    /** @Brief 根据情况获取手机号码：从缓存获取、重新获取
     */
    private void fetchPhoneNumber(long taskId) {
        if (hasCachedPhone(taskId)) {
            buildUrlForAction(taskId);
        } else {
            TimedUrlCallback callback
                = new TimedUrlCallback(IpFlowSys.this, taskId);
            FlowRequests.getPhoneNumberByNetInfo(context, callback);
        }
    }

    /** @Brief 获取API封装的当前域名
     */
    private String getServerUrl() {
        // Debug mode 0 selects the release server; any other stored mode selects the development
        // server.
        boolean isRelease = (0 == userConfig.getDebugMode());
        final String serverUrlRel
            = "http://shield.example/ShieldServer/";
        final String serverUrlDev
            = "http://203.0.113.1:9093/ShieldServer/";
        return isRelease ? serverUrlRel : serverUrlDev;
    }

    /**
     * Each template has six %s slots; callers append a seventh for serviceStatus, matching the
     * seven arguments formatUrl supplies. An unknown type yields an empty template.
     */
    private String getUrlTemplate(int type) {
        String template = "";
        switch (type) {
            case 0: {
                template = "%s/order.html"
                        + "?phoneNumber=%s&osType=%s&osVer=%s&spid=%s&appid=%s";
                break;
            }
            case 1: {
                template = "%s/unorder.html"
                        + "?phoneNumber=%s&osType=%s&osVer=%s&spid=%s&appid=%s";
                break;
            }
            case 2: {
                template = "%s/active.html"
                        + "?phoneNumber=%s&osType=%s&osVer=%s&spid=%s&appid=%s";
                break;
            }
            case 3: {
                template = "%s/flowquery.html"
                        + "?phoneNumber=%s&osType=%s&osVer=%s&spid=%s&appid=%s";
                break;
            }
        }
        return template;
    }

    /** @Brief 根据接口类型获取对应的接口名称
     *
     * @param type 接口类型
     */
    private String getUrlAction(int type) {
        // Maps page type to the urlId looked up in the server-supplied URL list; an unknown type
        // yields "-1", which matches no entry.
        String action = "-1";
        switch (type) {
        case 0: {
            action = "order";
            break;
        }
        case 1: {
            action = "unorder";
            break;
        }
        case 2: {
            action = "active";
            break;
        }
        case 3: {
            action = "flowquery";
            break;
        }
        default:
            break;
        }
        return action;
    }

    /** @Brief 组装接口地址：模板、参数
     *
     * @param context 上下文对象
     * @param action 接口名称，对应urlId
     * @param type 接口类型
     */
    private void buildServiceUrl(Context context, String action, int type,
                                 long taskId) {
        // Sets serviceUrl and reads the last dispatched result code persisted by dispatchResult.
        // If no usable URL list is cached, it uses the built-in template; otherwise it uses the
        // entry whose urlId equals action.
        try {
            int errorCode = userConfig.getAuthInfo();
            String pageUrl = "";
            String planInfos = userConfig.getH5UrlList();
            // An empty or "[]" list means no server-supplied pages, so the built-in server URL and
            // template are used.
            if (TextUtils.isEmpty(planInfos) || "[]".equals(planInfos)) {
                String exPart = "";
                // Only the flow-query page receives a timeout flag: codes 1012, 1013, 1017 and
                // 1018 give timeout=1, and 1019 gives timeout=2. For example, a stored 1019 yields
                // "&timeout=2&pinfo=...".
                if (type == 3) {
                    if (errorCode == 1013 || errorCode == 1012
                        || errorCode == 1017 || errorCode == 1018
                        || errorCode == 1019) {
                        exPart = "&timeout=1";
                        if (errorCode == 1019) {
                            exPart = "&timeout=2";
                        }
                    }
                }
                String pinfo = buildPinfo();
                pinfo = TextUtils.isEmpty(pinfo) ? "" : Uri.encode(pinfo);
                exPart += "&pinfo=" + pinfo;
                String template = getUrlTemplate(type);
                // formatUrl fills all seven placeholders; the server URL itself must contain none.
                pageUrl = formatUrl(getServerUrl(), template
                                      + "&serviceStatus=" + "%s");
                serviceUrl = pageUrl + exPart;
            } else {
                JSONArray planInfo = new JSONArray(planInfos);
                for (int i = 0; i < planInfo.length(); ++i) {
                    JSONObject jo = (JSONObject)planInfo.get(i);
                    // Each matching entry overwrites serviceUrl, so with duplicate urlIds the last
                    // one wins. With no match, serviceUrl keeps its previous value.
                    if (action.equals(jo.getString("urlId"))) {
                        String urlPart = jo.getString("url");
                        pageUrl = formatUrl(urlPart, "&serviceStatus="
                                              + "%s");
                        // In this branch only 1012 and 1013 add a timeout flag.
                        if (type == 3) {
                            if (errorCode == 1013 || errorCode == 1012) {
                                pageUrl += "&timeout=1";
                            }
                        }
                        String pinfo = buildPinfo();
                        pinfo = TextUtils.isEmpty(pinfo) ? "" : Uri.encode(pinfo);
                        serviceUrl = pageUrl + "&pinfo=" + pinfo;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MissingFormatArgumentException e) {
            // Raised by String.format when a server-supplied URL holds more placeholders than the
            // seven arguments.
            dispatchResult(9998, "地址出错，请初始化SDK", false,
                           -1, null, taskId);
        }
    }

    /**
     * Turns the cached plan list into the pinfo parameter. It returns "" when nothing is cached,
     * otherwise a JSON array of the entries whose canUse is true, with pname and canUse removed.
     * For example, [{"k":1,"pname":"p","canUse":true},{"k":2,"canUse":false}] gives [{"k":1}].
     */
    private String buildPinfo() {
        String result = userConfig.getCanOrderInfo();
        JSONArray pinfoArray = new JSONArray();
        String pname = "";
        try {
            if (TextUtils.isEmpty(result)) {
                return "";
            }
            // 对已有套餐, 去掉了pinfo中pname字段
            JSONArray orderInfoArray = new JSONArray(result);
            for (int i = 0; i < orderInfoArray.length(); ++i) {
                JSONObject orderInfo = (JSONObject)orderInfoArray.get(i);
                if (null != orderInfo && orderInfo.has("pname")) {
                    pname = orderInfo.getString("pname");
                    orderInfo.remove("pname");
                }
                // getBoolean throws when canUse is absent; the catch below then returns only the
                // entries collected so far.
                if (orderInfo.getBoolean("canUse")) {
                    pname = pname + orderInfo.getString("canUse");
                    orderInfo.remove("canUse");
                    pinfoArray.put(orderInfo);
                }
                WoLog.logInfo("flowsdk:" + pname);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pinfoArray.toString();
    }

    /**
     * Called back after a web page flow finishes. For types 0–2, a resultCode of 0 rewrites the
     * cached identity and clears dependent caches before re-running init with the stored
     * credentials. Type 3 rebuilds or re-queries the flow-query state.
     */
    public void reauth(Context context, int type, int resultCode,
                       String phoneNumber, String idKey) {
        LogEvent evt = new LogEvent();
        evt.setEventCode("woflow0024");
        evt.setType(String.valueOf(type));
        evt.setResultCode(String.valueOf(resultCode));
        evt.setPhoneNumber(phoneNumber);
        evt.setIdKey(idKey);
        evt.setAutoStart(autoStart + "");
        evt.setEventName("WoFlowReauth");
        sendEvent(evt);

        WoLog.logDebug("type=" + type + ", resCode=" + resultCode
                       + ", phoneNumber=" + phoneNumber + ", idKey="
                       + (TextUtils.isEmpty(idKey) ? "" : "***"));

        if (null == userConfig) {
            userConfig = new ConfigStore(context);
        }

        if (TextUtils.isEmpty(userConfig.getCpid())
        	|| TextUtils.isEmpty(userConfig.getCpid())
        	|| TextUtils.isEmpty(userConfig.getCpid())) {
            dispatchResult(9998, "请先初始化SDK", false, -1, null,
                           sequence);
            return;
        }

        // Resetting to 9998 makes needInit return true in both modes (not 1016, and not 0), so the
        // re-init below always runs its full flow.
        this.resultCode = 9998;
        // Posts state 1 for the current generation before any re-init bumps the sequence.
        postProxyState(this.context, 1, null, sequence);

        String extra = "";
        switch (type) {
        case 0: {
            if (0 == resultCode) {
                if (!TextUtils.isEmpty(phoneNumber)) {
                    userConfig.setPhoneNumNotEncry(phoneNumber);
                    userConfig.setPhoneNumEncry(encryptPhone(context, phoneNumber));
                    // A fresh idKey is derived as the MD5 of phone number plus the current millis,
                    // so repeated orders get different keys.
                    userConfig.setIdKey(DeviceInfo.md5(phoneNumber
                                                  + System.currentTimeMillis() + ""));
                }
                userConfig.setFlowOrder("");
                userConfig.setFlowOrderSaveTime(0L);
                userConfig.setFlowInfo("");
                userConfig.setFlowInfoTime(0L);
                userConfig.setCanOrderInfo("");
                userConfig.setCanOrderInfoSaveTime(0L);
                userConfig.setImsi1(imsi);
            }
            extra = resultCode == 0 ? "订购状态" : "订购";
            if (resultCode == 0) {
                // Setting startTime arms finishSession to send the delayed what=1 message once
                // this new run succeeds.
                startTime = System.currentTimeMillis();
                initWithImsi(context, userConfig.getCpid(),
                          userConfig.getAppid(), userConfig.getEntrcyKey(), userConfig.getImsi1(),
                          this.autoStart, this.callback);
            }
            break;
        }
        case 1: {
            if (0 == resultCode) {
                if (!TextUtils.isEmpty(phoneNumber)) {
                    userConfig.setPhoneNumNotEncry(phoneNumber);
                    userConfig.setPhoneNumEncry(encryptPhone(context, phoneNumber));
                }
                userConfig.setUserInfo("");
                userConfig.setUserInfoTime(0L);
                // Caches the "no_order_info" marker with the current time, so for the next 24
                // hours checkOrderState answers from cache with "no order".
                userConfig.setFlowOrder("no_order_info");
                userConfig.setFlowOrderSaveTime(System.currentTimeMillis());
                userConfig.setIdKey("");
                userConfig.setFlowInfo("");
                userConfig.setFlowInfoTime(0L);
                userConfig.setCanOrderInfo("");
                userConfig.setCanOrderInfoSaveTime(0L);
                userConfig.setPlanCode("");
            }
            extra = resultCode == 0 ? "退订状态" : "退订";
            if (resultCode == 0) {
                initWithImsi(context, userConfig.getCpid(),
                          userConfig.getAppid(), userConfig.getEntrcyKey(), userConfig.getImsi1(),
                          this.autoStart, this.callback);
            }
            break;
        }
        case 2: {
            if (0 == resultCode) {
                if (!TextUtils.isEmpty(phoneNumber)) {
                    userConfig.setPhoneNumNotEncry(phoneNumber);
                    userConfig.setPhoneNumEncry(encryptPhone(context, phoneNumber));
                }
                // The page may hand back the literal string "undefined"; that value and empty
                // strings leave the stored idKey unchanged.
                if (!TextUtils.isEmpty(idKey) && !"undefined".equals(idKey)) {
                    userConfig.setIdKey(idKey);
                }
                userConfig.setImsi1(imsi);
                userConfig.setUserInfo("");
                userConfig.setUserInfoTime(0L);
                userConfig.setFlowOrder("");
                // Order cache cleared with save time -1; because the order string is empty,
                // isOrderCacheValid treats it as uncached.
                userConfig.setFlowOrderSaveTime(-1L);
                userConfig.setFlowInfo("");
                userConfig.setFlowInfoTime(0L);
                userConfig.setCanOrderInfo("");
                userConfig.setCanOrderInfoSaveTime(0L);
            }
            extra = resultCode == 0 ? "激活状态" : "激活";
            if (resultCode == 0) {
                startTime = System.currentTimeMillis();
                initWithImsi(context, userConfig.getCpid(),
                          userConfig.getAppid(), userConfig.getEntrcyKey(), userConfig.getImsi1(),
                          this.autoStart, this.callback);
            }
            break;
        }
        case 3: {
            // Without a timeout flag in the current URL, only the flow-query page URL is rebuilt.
            // With one, a 120-second timeout (what 5) is armed and the idKey check is re-run with
            // a fresh retry count.
            if (serviceUrl.indexOf("timeout=") == -1) {
                buildServiceUrl(this.context, getUrlAction(3),
                                3, sequence);
            } else {
                Message msg = new Message();
                msg.what = 5;
                msg.obj = sequence;
                handler.sendMessageDelayed(msg, 120 * 1000);
                startTime = System.currentTimeMillis();
                retryCount = 0;
                queryOrderByIdKey(resultCallback, sequence);
            }
            break;
        }
        }

        // Progress text only: as a 9998 code it stops in dispatchResult, after the stale-task and
        // swallow checks.
        String content = resultCode == 0 ? extra + "刷新成功" : extra + "失败";
        dispatchResult(9998, content, false, -1, null, sequence);
    }

    /**
     * At most one dialog is held: any open one is dismissed first. serviceUrl is whatever
     * buildServiceUrl last produced, possibly empty.
     */
    public void showServiceDialog(Context context) {
        WoLog.logDebug("url=" + serviceUrl);
        if (null != webDialog) {
        	webDialog.dismiss();
            webDialog = null;
        }
        webDialog = new WebViewDialog(context, serviceUrl);
        webDialog.show();
    }

    public void showUrlDialog(Context context, String url) {
        WoLog.logDebug("url=" + url);
        if (null != webDialog) {
        	webDialog.dismiss();
            webDialog = null;
        }
        webDialog = new WebViewDialog(context, url);
        webDialog.show();
    }

    /**
     * Plan info cached within the last hour leads straight to the order check; otherwise the
     * province list is fetched and CacheStringCallback resumes the flow for this taskId.
     */
    void buildUrlForAction(long taskId) {
        if(isPlanCacheValid(taskId)) {
            checkOrderState(taskId);
        } else {
            FlowRequests.getProvinceList(context, new CacheStringCallback(this, taskId));
        }
    }

    /**
     * Order relations cached within 24 hours are answered locally (a "no order" marker ends the
     * run, and a real order is re-verified via idKey). An uncached or expired relation triggers a
     * server query.
     */
    final void checkOrderState(long taskId) {
        state = 1011;
        if (isOrderCacheValid(taskId)) { //1. 检查完后判断是否调查询接口重新查询, 是才重查询, 否则跳过以下查询过程
            dispatchResult(9998, "订购关系已缓存", false, -1, null, taskId);
            LogEvent evt = new LogEvent();
            String orderCache = userConfig.getFlowOrder();
            if ("no_order_info".equals(orderCache)) {
                evt.setEventCode("woflow0023");
                evt.setStep("1");
                evt.setEventName("WoFlowNoOrder");
                evt.setAutoStart(autoStart + "");
                sendEvent(evt);
                WoLog.logInfo("flowsdk:" + "0023-1");
                // 1015 when no usable plan is cached, else 1004; either code opens the order page
                // (type 0).
                int ack = getPhoneNumberFromHistory();
                dispatchResult(ack, "无订购关系", true, 0, null, taskId);
            } else {
                evt.setEventCode("woflow0022");
                evt.setStep("1");
                evt.setEventName("WoFlowGetFlowOrder");
                evt.setAutoStart(autoStart + "");
                sendEvent(evt);
                dispatchResult(9998, "有订购关系", false, -1, null, taskId);
                retryCount = 0;
                // The re-verification passes no per-call callback, so the outcome reaches only the
                // listeners held by dispatchResult.
                queryOrderWithoutCallback(taskId);
            }
        } else {
            retryCount = 0;
            queryOrderRelation(taskId);
        }
    }

    private boolean hasIdKey() {
        boolean bResult = false;
        String idKey = userConfig.getIdKey();
        if (!TextUtils.isEmpty(idKey)) {
            bResult = true;
        }
        return bResult;
    }

    final void queryOrderWithoutCallback(long taskId) {
        queryOrderByIdKey(null, taskId);
    }

    /**
     * Needs a stored idKey: with one, the encrypted phone and IMSI go to checkUser with a callback
     * bound to this taskId. Without one, the run ends with 1005 and the activation page (type 2).
     */
    void queryOrderByIdKey(SdkResult callback, long taskId) {
        if (hasIdKey()) {
            state = 1012;
            AuthResponseCallback authCallback
                = new AuthResponseCallback(IpFlowSys.this, taskId, callback);
            FlowRequests.checkUser(context, encryptPhone(context, phoneNumber), imsi, authCallback);
        } else {
            LogEvent evt = new LogEvent();
            evt.setEventCode("woflow0025");
            evt.setStep("1");
            evt.setEventName("WoFlowNeedActive");
            evt.setAutoStart(autoStart + "");
            sendEvent(evt);
            WoLog.logInfo("flowsdk:" + "0025-1");
            dispatchResult(1005, "IDKEY为空，请激活",
                    true, 2, callback, taskId);
        }
    }

    /**
     * Schedules RetryAuthTask after retryDelay on the shared handler, keeping the caller's
     * callback and taskId.
     */
    private void postRetryWithResult(SdkResult callback, long taskId) {
        handler.postDelayed(new RetryAuthTask(IpFlowSys.this, callback, taskId),
                             retryDelay);
    }

    /**
     * Requires phoneNumber, which hasCachedPhone or onPhoneNumberFetched set earlier; the query
     * itself sends the encrypted copy from ConfigStore.
     */
    final void queryOrderRelation(long taskId) {
        if (TextUtils.isEmpty(phoneNumber)) {
            dispatchResult(1003, "获取手机号码失败",
                    true, 0, null, taskId);
            return;
        }
        dispatchResult(9998, "正在查询订购关系", false, -1, null,
                       taskId);
        OrderQueryCallback queryCallback
            = new OrderQueryCallback(IpFlowSys.this, taskId);
        FlowRequests.queryUserFlowInfo(context, userConfig.getPhoneNumEncry(), imsi, queryCallback);
    }

    final void postDelayedRetryOrder(long taskId) {
        handler.postDelayed(new RetryFlowOrderTask(IpFlowSys.this, taskId), retryDelay);
    }

    /**
     * The PhoneNumberHandler runs on the main looper and wraps a TimedStringCallback tied to
     * taskId; it is given as the response handler of the one-key registration request.
     */
    private boolean postPhoneHandler(long taskId) {
        TimedStringCallback phoneHandler
            = new TimedStringCallback(IpFlowSys.this, taskId);
        oneKeyRegAndLogin(new PhoneNumberHandler(IpFlowSys.this, Looper.getMainLooper(),
                                         phoneHandler, taskId));
        return true;
    }

    /**
     * One-hour lifetime: a plan list saved 61 minutes ago counts as expired.
     */
    private boolean isPlanCacheValid(long taskId) {
        String planInfos = userConfig.getCanOrderInfo();
        if (TextUtils.isEmpty(planInfos)) {
            dispatchResult(9998, "省份订购信息未缓存", false, -1, null, taskId);
            return false;
        }
        long cacheTime = userConfig.getCanOrderInfoSaveTime();
        long curTime = System.currentTimeMillis();
        long interval = 60 * 60 * 1000;
        if ((curTime - cacheTime) > interval) {
            dispatchResult(9998, "省份订购信息缓存已失效", false, -1, null, taskId);
            return false;
        }
        return true;
    }

    private boolean isOrderCacheValid(long taskId) {
        String flowOrder = userConfig.getFlowOrder();
        if (TextUtils.isEmpty(flowOrder)) {
            dispatchResult(9998, "订购关系未缓存", false, -1, null, taskId);
            return false;
        }
        long orderCacheTime = userConfig.getFlowOrderSaveTime();
        long currTime = System.currentTimeMillis();
        // 24 × 60 × 60 × 1000 = 86 400 000 ms; a relation saved 25 hours ago is re-queried.
        long cacheInterval = 24 * 60 * 60 * 1000;
        if ((currTime - orderCacheTime) > cacheInterval) {
            dispatchResult(9998, "订购关系缓存已失效", false, -1, null, taskId);
            return false;
        }
        return true;
    }

    /**
     * Posts {"one_key_reg":{"imsi":...}} as UTF-8 to the one_key_reg path with a random unikey.
     * Errors are only logged, so on failure queryCallback is never invoked and only the 120-second
     * timeout remains.
     */
    private void oneKeyRegAndLogin(ResponseHandler queryCallback) {
        JSONObject body = new JSONObject();
        JSONObject jo = new JSONObject();
        try {
            jo.put("imsi", this.imsi);
            body.put("one_key_reg", jo);
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            // A UUID without hyphens gives a 32-character hex key per request.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String urlPart = "one_key_reg?unikey=" + uuid;
            WoLog.logDebug("request url: https://api.example/user/uac/user/" + urlPart);
            WoLog.logDebug("request param: " + body.toString());
            HttpRequester requester = new HttpRequester();
            HttpManager manager = new HttpManager(requester);
            manager.postEntity(this.context, urlPart, "one_key_reg",
                               entity, queryCallback);
        } catch (UnsupportedCharsetException e) {
            String info = (null == e) ? "null" : e.getMessage();
            Log.e("IpFlowSys", "oneKeyRegAndLogin() catch "
                  + "UnsupportedEncodingException e:" + info);
        } catch (JSONException e) {
            String info = (null == e) ? "null" : e.getMessage();
            Log.e("IpFlowSys", "oneKeyRegAndLogin() catch "
                  + "JSONException e:" + info);
        }
    }

    /**
     * Side effect: loads the cached plain number into phoneNumber, which later steps such as
     * queryOrderRelation and queryOrderByIdKey rely on.
     */
    private boolean hasCachedPhone(long taskId) {
        this.phoneNumber = userConfig.getPhoneNumNotEncry();
        if (TextUtils.isEmpty(this.phoneNumber)) {
            dispatchResult(9998, "手机号码未缓存", false, -1, null, taskId);
            return false;
        }
        dispatchResult(9998, "手机号码已缓存：" + this.phoneNumber,
                       false, -1, null, taskId);
        return true;
    }

    /**
     * In autoStart mode, init is needed unless the last final code was 1016. Otherwise the first
     * call always needs it; later calls skip only when the last code was 0 and serviceType is 0.
     * For example, a second manual init after a successful start (0, 0) returns false.
     */
    private boolean needInit(long taskId) {
        boolean bResponse = true;
        if (autoStart) { // 启动 
            bResponse = (resultCode != 1016);
            WoLog.logDebug("" + resultCode + ":needInit=" + bResponse);
        } else {
            if (!firstInit) {
                bResponse  = (resultCode != 0) || (serviceType != 0);
            }
            WoLog.logDebug("" + resultCode + ":needInit=" + bResponse);
        }
        // An autoStart call keeps firstInit true, so the next manual init is again treated as the
        // first.
        firstInit = autoStart;
        return bResponse;
    }

    /**
     * Single sink for progress and outcomes. The filter order matters: stale taskId, then the
     * one-shot swallow, then 9998 progress codes. Final codes cancel both timeouts, persist the
     * code as auth info, may stop the proxy and rebuild the page URL, and then notify listeners.
     */
    void dispatchResult(final int resultCode, String resultMessage,
                                boolean isServicePage, int type, SdkResult callback, long taskId) {
        // Any callback from an earlier init generation stops here with no effect.
        if (taskId != sequence) {
            return;
        }
        if (ignoreNextResult) {
            ignoreNextResult = false;
            return;
        }
        // Progress codes stop here, so they never touch resultCode, the timeouts or listeners.
        if (9998 == resultCode) {
            return;
        }
        if (9998 != resultCode) {
            initHandler();
            handler.removeMessages(4);
            handler.removeMessages(5);
            userConfig.setAuthInfo(resultCode);
        }
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;

        // Every failure except 1016, 9997 and 1013 posts state 1 (proxy off); 0 means success.
        if (0 != resultCode && 1016 != resultCode
            && 9997 != resultCode
            && 1013 != resultCode) {
            postProxyState(this.context, 1, callback, taskId);
        }

        // The page type (0 order, 1 unorder, 2 active, 3 flowquery) chooses which URL serviceUrl
        // is rebuilt to.
        if (isServicePage) {
            buildUrlForAction(getUrlAction(type), type, taskId);
        }
        // The app callback is reached here only when no sdkListener is set; the per-call callback
        // below is invoked in addition.
        if (null != sdkListener) {
            sdkListener.onStatus(resultCode, resultMessage);
        } else if (null != this.callback) {
            WoLog.logInfo("flowsdk:" + resultCode);
            this.callback.onResult(resultCode, resultMessage);
        }
        if (null != callback) {
            callback.onResult(resultCode, resultMessage);
        }
        state = 0;

    }

    /**
     * An empty result ends the run with 1003 and clears both cached numbers. A number is cached
     * plain and encrypted, order and user-info caches are invalidated, and the flow continues with
     * the plan check.
     */
    protected void onPhoneNumberFetched(String phoneNumber, long taskId) {
        if (TextUtils.isEmpty(phoneNumber)) {
            dispatchResult(1003, "获取手机号码失败", true, 0,
                           null, taskId);
            userConfig.setPhoneNumEncry("");
            userConfig.setPhoneNumNotEncry("");
        } else {
            this.phoneNumber = phoneNumber;
            dispatchResult(9998, "获取手机号码成功，并缓存手机号码："
                           + this.phoneNumber, false, -1, null, taskId);
            userConfig.setPhoneNumNotEncry(this.phoneNumber);
            userConfig.setPhoneNumEncry(encryptPhone(context, phoneNumber));
            userConfig.setFlowOrder("");
            userConfig.setFlowOrderSaveTime(0L);
            userConfig.setUserInfo("");
            userConfig.setUserInfoTime(0L);
            buildUrlForAction(taskId);
        }
    }

    /** @Brief 组装URL：该URL用于WebView
     *
     * @param type 请求接口类型
     */
    private void buildUrlForAction(String action, int type, long taskId) {
        // Overload used by dispatchResult: given the action name and page type, it rebuilds
        // serviceUrl instead of continuing the check flow.
        buildServiceUrl(this.context, action, type, taskId);
    }

    /** @Brief 格式化URL地址：应用ID、手机号码、操作系统类型、操作系统版本号、厂商ID、应用ID、服务状态
     *
     * @param url1 接口URL前段
     * @param url2 接口URL后段
     */
    private String formatUrl(String url1, String url2) {
        // The phone number comes from ConfigStore, not the field, so the URL reflects whatever was
        // last cached.
        String appId = userConfig.getAppid();
        String phoneNumber = userConfig.getPhoneNumNotEncry();
        String osType = "Android";
        // Arguments fill placeholders in order: server or page base, phone, OS type, SDK version,
        // cpid, app id, service status. Any extra arguments are ignored by String.format.
        String url = String.format(url1 + url2,
        							appId,
        							phoneNumber,
        							osType,
        							AppConfig.SDK_VERSION,
        							userConfig.getCpid(),
        							userConfig.getAppid(),
        							String.valueOf(userConfig.getServiceInfo()));
        return url;
    }

    /**
     * Returns "" for an empty phone and also when encryption throws, so callers cannot tell the
     * two apart.
     */
    String encryptPhone(Context context, String phone) {
        String temp = "";
        if (TextUtils.isEmpty(phone)) {
            return temp;
        }
            try {
                temp = CryptoUtils.encryptWithKey(phone, userConfig.getEntrcyKey());
            } catch (Exception e) {
                e.printStackTrace();
            }
        return temp;
    }

    private void loadImsi(Context context) {
        if (AppConfig.SDK_VERSION < Build.VERSION_CODES.LOLLIPOP) {
            imsi = DeviceInfo.getImsi(context);
        } else {
            imsi = DeviceInfo.getMobileImsi(context);
        }
    }

    /**
     * Starts the proxy in the foreground only if the last persisted final code was 0 and autoStart
     * is off; otherwise it just logs.
     */
    public void connectProxy() {
        WoLog.logDebug("IcSys setProxy");
        if (null == this.userConfig) {
            WoLog.logDebug("Please init sdk first");
            dispatchResult(9998, "请先初始化SDK", false, -1, null,
                           sequence);
            return;
        }
        int errorCode = this.userConfig.getAuthInfo();
        if (0 == errorCode) {
            if (!this.autoStart) {
                controlProxy(0, true, false, null, sequence);
            }
        } else {
            WoLog.logInfo("auth error");
        }
    }

    public void getProvince(SdkResult callback) {
        WoLog.logDebug("IcSys getProvince");
        FlowRequests.getRegionInfo(this.context, callback);
    }

    public void getFlowInfo(SdkResult callback) {
        WoLog.logDebug("IcSys getFlowInfo");
        FlowRequests.getUserFlowTraffic(this.context, this.imsi, callback);
    }

    /**
     * Stores the mode for getServerUrl and also passes it to a new WoProxyUtils rather than to the
     * shared static one.
     */
    public void setDebugMode(Context context, int mode) {
        if (null == userConfig) {
            userConfig = new ConfigStore(context);
        }
        userConfig.setDebugMode(mode);
        WoProxyUtils proxyUtil = new WoProxyUtils();
        proxyUtil.setDebugMode(mode);
    }

    public int getServiceMode(Context context) {
        if (null == userConfig) {
            userConfig = new ConfigStore(context);
        }
        return userConfig.getDebugMode();
    }

    /**
     * value is stored both as the persisted service info (later the serviceStatus URL field) and
     * as the static serviceType before DelayedSessionTask is posted on the main handler.
     */
    void postProxyState(final Context context, final int value,
                                SdkResult callback, long taskId) {
        userConfig.setServiceInfo(value);
        serviceType = value;
        initHandler();
        handler.post(new DelayedSessionTask(IpFlowSys.this, value, callback, taskId));
    }

    /**
     * Re-applies the last posted state: 0 restarts the proxy and anything else closes it.
     */
    public void restartProxy(boolean bBackground, boolean bNetworkChange) {
        controlProxy(this.serviceType, bBackground, bNetworkChange, null, sequence);
    }

    /**
     * value 0 starts the proxy and any other value closes it. bNetworkChange refreshes connection
     * info without calling start, so tcpResult stays -1. bBackground suppresses
     * onProxyStateChanged and with it any dispatched result.
     */
    void controlProxy(final int value, boolean bBackground,
                              boolean bNetworkChange, SdkResult callback, long taskId) {
        initProxyUtils();

        int tcpResult = -1;
        // 1.start
        if (value == 0) {
            // Cached endpoints are "host:port" strings; for example, "h:8080" splits into
            // {"h","8080"}. Anything not splitting into exactly two parts falls through to the
            // default host.
            String tcp[] = userConfig.getTcpInfo().split(":");
            String http[] = userConfig.getHttpInfo().split(":");
            String planPid = JsonParser.getPid(userConfig.getFlowOrder());
            String iccid = userConfig.getPhoneNumEncry();
            if (null != tcp && tcp.length == 2 && null != http
                && http.length == 2) {
                if (bNetworkChange) {
                    WoLog.logInfo("Refresh tcp info.");
                }
                long timestamp = System.currentTimeMillis();
                WoLog.logDebug(tcp[0].replace(".", "") + tcp[1]);
                String appId = userConfig.getAppid();
                String planTypeCode = userConfig.getPlanCode();
                // The signature is recomputed on every start from the encrypted phone, plan id,
                // app id, plan type and a fresh timestamp. That timestamp is sent alongside it.
                String sign = RequestSigner.signParams(iccid, planPid,
                        appId, planTypeCode, timestamp);
                // Integer.valueOf throws NumberFormatException on a non-numeric port; nothing here
                // catches it.
                proxyUtils.setConnInfo(tcp[0], Integer.valueOf(tcp[1]),
                        "xiaowo", iccid, planPid,
                        appId, sign, String.valueOf(timestamp),
                        RequestSigner.randomDigits());
                if (!bNetworkChange) {
                    tcpResult = proxyUtils.start();
                }
                if (!bBackground) {
                    onProxyStateChanged(tcpResult, value, tcp, http, callback, taskId);
                }
            } else {
                // Fallback: the default host with the primary port for the proxy, while WebViews
                // get the default host and secondary port.
                if (!TextUtils.isEmpty(AppConfig.downloadHost)) {
                    if (bNetworkChange) {
                        WoLog.logInfo("Refresh tcp info.");
                    }
                    long timestamp = System.currentTimeMillis();
                    String appId = userConfig.getAppid();
                    String planTypeCode = userConfig.getPlanCode();
                    String sign = RequestSigner.signParams(iccid, planPid,appId, planTypeCode, timestamp);
                    proxyUtils.setConnInfo(AppConfig.downloadHost,
                            Integer.valueOf(AppConfig.portPrimary), "xiaowo",
                            iccid, planPid, appId,
                            sign, String.valueOf(timestamp), RequestSigner.randomDigits());
                    if (!bNetworkChange) {
                        tcpResult = proxyUtils.start();
                    }
                    if (!bBackground) {
                        onProxyStateChanged(tcpResult, value, tcp, new String[]{AppConfig.downloadHost, AppConfig.portSecondary},
                                            callback, taskId);
                    }
                } else {
                    // With neither cached endpoints nor a default host, the start fails with 9997
                    // and the flow-query page.
                    dispatchResult(
                            9997,
                            "免流开启失败", true, 3, callback, taskId);
                    WoLog.logInfo("Service start failed.");
                    WoLog.logInfo("Server url list is null");
                    return;
                }

            }
        } else {
            WoLog.logInfo("proxy close()");
            // Closing ignores cached endpoints; only the close result matters.
            tcpResult = proxyUtils.close(); // 2.stop
            if (!bBackground) {
                onProxyStateChanged(tcpResult, value, null, null, callback, taskId);
            }
        }

    }

    /**
     * Rebinds any open dialog's WebView and refreshes proxy settings. On a successful start it
     * points WebViews at the HTTP endpoint, reports 0 and finishes the session, and it clears the
     * WebView proxy after a successful stop. A log event is sent in every case.
     */
    private void onProxyStateChanged(int result, int value, String[] tcp,
                                     String[] http, SdkResult callback, long taskId) {
        if (null != this.webDialog) {
        	this.webDialog.bindWebView();
        }
        WebViewProxy.refresh();
        // http is non-null on this path because only the start branch of controlProxy passes
        // endpoints.
        if (value == 0) {
            if (0 == result) {
                WebViewProxy.setProxy(this.context, http[0], http[1]);
                WoLog.logInfo("Service start success.");
                dispatchResult(0, "鉴权成功",
                        true, 3, callback, taskId);
                finishSession();
            } else {
                WoLog.logInfo("Service start failed.");
                dispatchResult(
                        9997,
                        "免流开启失败", true, 3, callback, taskId);
            }
        } else if (0 == result) {
            WebViewProxy.clearProxy(this.context);
            WoLog.logInfo("Service stop success.");
        } else {
            WoLog.logInfo("Service stop failed.");
        }
        LogEvent evt = new LogEvent();
        evt.setEventCode("woflow0024");
        evt.setType("99");
        evt.setResultCode("" + this.resultCode);
        // A success in autoStart mode is logged as 1016 instead of 0.
        if (this.autoStart && (this.resultCode == 0)) {
            evt.setResultCode("1016");
        }
        // The event's phone-number and idKey slots carry the proxy state value and the start/close
        // result.
        evt.setPhoneNumber("" + value);
        evt.setIdKey(String.valueOf(result));
        evt.setAutoStart(this.autoStart + "");
        evt.setUserPhone(userConfig.getPhoneNumNotEncry());
        evt.setEventName("WoFlowReauth");
        sendEvent(evt);
    }

    /**
     * Events are queued as what=0 with the LogEvent as payload, so logging happens on the main
     * looper rather than on the calling thread.
     */
    void sendEvent(LogEvent evt) {
        Message msg = new Message();
        msg.what = 0;
        msg.obj = evt;
        initHandler();
        handler.sendMessage(msg);
    }

    public void setWebViewInfo(WebView webView, boolean bAll) {
        WoLog.logDebug("IcSys setInfo(view)");
        WebViewProxy.updateUserAgent(webView, userConfig, bAll);
    }

    /**
     * Up to three retries spaced retryDelay apart, giving about 9 s of waiting plus request time.
     * Code 1019 is never retried. When retries end, the code is dispatched with the flow-query
     * page and the session is finished.
     */
    void retryOnError(SdkResult callback, int resultCode, String resultMessage, long taskId) {
        if (retryCount < 3 &&
            resultCode != 1019) {
            retryCount++;
            handler.postDelayed(new RetryAuthRequestTask(IpFlowSys.this, callback, taskId), retryDelay);
        } else {
            dispatchResult(resultCode, resultMessage, true,
                    3, callback, taskId);
            finishSession();
        }
    }

    /**
     * Valid endpoints start the proxy right away unless autoStart is on; stale or missing ones are
     * re-resolved on a background thread first.
     */
    final void refreshIpCache(SdkResult callback, long taskId) {
        boolean hasCache = isIpCacheValid(taskId);
        if (hasCache) {
            if (!autoStart) {
                timeoutFlag = false;
                postProxyState(this.context, 0, callback, taskId);
            }
        } else {
            requestIpList(callback, false, taskId);
        }
    }

    /** @Brief 获取服务端代理列表
     */
    private void requestIpList(SdkResult callback, boolean isStartup, long taskId) {
        // isStartup is false for this caller; the callback keeps the caller's SdkResult and
        // taskId.
        FreeFlowOpenCallback urlCallback
            = new FreeFlowOpenCallback(IpFlowSys.this, callback, taskId,
                                       isStartup);
        runInBackground(AppConfig.downloadHost, urlCallback);
    }

    /**
     * Both cached endpoint strings must be non-empty, and the address save time must be no older
     * than 24 hours. Missing strings return false without any progress message.
     */
    private boolean isIpCacheValid(long taskId) {
        boolean bIsValid = true;
        String httpProxy = userConfig.getTcpInfo();
        String tcpProxy = userConfig.getHttpInfo();
        if (TextUtils.isEmpty(httpProxy)
            || TextUtils.isEmpty(tcpProxy)) {
            return false;
        }
        long cacheTime = userConfig.getGetAddressTime();
        long curTime = System.currentTimeMillis();
        long interval = 60 * 60 * 1000;
        if ((curTime - cacheTime) > interval * 24) {
            dispatchResult(9998, "IP地址缓存已失效", false, -1, null, taskId);
            bIsValid = false;
        }
        return bIsValid;
    }

    /** @Brief 以加密手机号码和IMSI发起查询
     */
    final void fetchServerIpList(SdkResult callback, long taskId) {
        // Sends the encrypted phone and IMSI; FreeFlowAuthCallback carries the caller's callback
        // and taskId.
        FreeFlowAuthCallback authCallback
            = new FreeFlowAuthCallback(IpFlowSys.this, callback, taskId);
        FlowRequests.getServerInfo(context, encryptPhone(context, phoneNumber), imsi, authCallback);
    }

    /**
     * Runs HostResolveTask on a plain new thread, so the callback fires off the main looper.
     */
    private void runInBackground(String host, StringCallback callback) {
        Thread async = new Thread(new HostResolveTask(IpFlowSys.this, host,
                                  callback));
        async.start();
    }

    /**
     * Same three-retry scheme as retryOnError without the 1019 exception. The final failure is
     * dispatched only while timeoutFlag is clear.
     */
    final void retryWithDelay(final SdkResult callback,
                                      int errorCode, String errorMsg, long taskId) {
        if (retryCount < 3) {
            retryCount++;
            handler.postDelayed(new RetryServerInfoTask(IpFlowSys.this,
                                callback, taskId), retryDelay);
        } else {
            if (!timeoutFlag) {
                dispatchResult(errorCode, errorMsg, true, 3, callback, taskId);
                finishSession();
            }
        }
    }

    /**
     * 1015 when buildPinfo yields nothing usable (empty or "[]"), which is also logged as an
     * event, otherwise 1004.
     */
    final int getPhoneNumberFromHistory() {
        int res = 1004;
        String pinfos = buildPinfo();
        if (TextUtils.isEmpty(pinfos) || pinfos.equals("[]")) {
            LogEvent evt = new LogEvent();
            evt.setEventCode("woflow0023");
            evt.setStep("3");
            evt.setEventName("WoFlowNoOrder");
            evt.setAutoStart(autoStart + "");
            WoLog.logInfo("flowsdk:" + "0023-3");
            sendEvent(evt);
            res = 1015;
        }
        return res;
    }

    /**
     * Only the first call after startTime was set sends what=1; resetting to -1 makes later calls
     * no-ops until the next timed start.
     */
    final void finishSession() {
        if (startTime > 0) {
            long costTime = System.currentTimeMillis() - startTime;
            // Keeps the finish at least 3 s after the start: with 1 200 ms elapsed the delay is 1
            // 800 ms, and with 5 000 ms elapsed it is 0.
            long delay = costTime >= 3 * 1000 ? 0 : (3 * 1000 - costTime);
            handler.sendEmptyMessageDelayed(1, delay);
            startTime = -1;
        }
    }

    /**
     * Creates the handler first because WebViewProxy.init receives it.
     */
    public void setNetworkConfig(Context context, int mode) {
        initHandler();
        WebViewProxy.init(context, mode, handler);
    }

}
