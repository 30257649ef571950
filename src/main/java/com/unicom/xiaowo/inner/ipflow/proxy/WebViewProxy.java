/*
 * Sends WebView traffic through a given proxy and tags each WebView's User-Agent with a signed
 * Dnion section. setProxy uses reflection to push the host and port into WebView internals,
 * choosing one of three routes by API level. init or start launches a timer whose RefreshTask runs
 * checkToken every 299 seconds. checkToken either asks FlowRequests for a new token, with
 * AuthCallback handling the reply, or calls refreshWebViews. refreshWebViews restarts the core
 * proxy and posts each live registered WebView to the handler as message 2. All state is static
 * and shared with the other classes, so every caller acts on one global configuration.
 */
package com.unicom.xiaowo.inner.ipflow.proxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.webkit.WebView;

import com.unicom.xiaowo.inner.core.IpFlowSys;
import com.unicom.xiaowo.inner.ipflow.log.common.ConfigStore;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;
import com.unicom.xiaowo.inner.ipflow.security.RequestSigner;
import com.unicom.xiaowo.inner.ipflow.request.FlowRequests;
import com.unicom.xiaowo.inner.ipflow.request.JsonParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView免流设置类
 * 
 */
public class WebViewProxy {

	// 存储已使用过SDK的WebView控件，以所属Context的类名为键
	private static HashMap<String, WeakReference<WebView>> webViews = new HashMap<String, WeakReference<WebView>>();
	/**
	 * Set by init or start; refreshWebViews and retryAuth send to it directly, so it must be set
	 * before they run.
	 */
	private static Handler handler = null;
	/**
	 * Gates checkToken: until setSdkInited(true) is called, timer runs and retries only log and
	 * return.
	 */
	private static boolean sdkInited = false;
	private static Timer timer = null;
	private static long lastRefreshTime = 0;
	private static TimerTask refreshTask = null;
	private static Context appContext = null;
	/**
	 * Shared auth and token state, created by start from the first non-null context and written by
	 * AuthCallback.
	 */
	static ConfigStore authInfo = null;
	/**
	 * Counts retries since RefreshTask last reset it to 0; retryAuth schedules nothing more once
	 * it reaches 3.
	 */
	static int retryCount = 0;

	/**
	 * Picks a route by API level: 13 and below writes the request queue's proxy field, 14 to 18
	 * sends a static WebViewCore message, and 19 and up calls the proxy-change receivers. A
	 * temporary WebView is built and its application context is passed on. The port string must be
	 * numeric, because Integer.valueOf parses it on every route.
	 */
	public static boolean setProxy(Context context, String host, String port) {
		String appClassName = "android.app.Application";

		if (Build.VERSION.SDK_INT <= 13) {
			return setProxyLegacy(new WebView(context).getContext()
					.getApplicationContext(), host, Integer.valueOf(port));
		} else {
			if (Build.VERSION.SDK_INT <= 18) {
				return setProxyMiddle(new WebView(context).getContext()
						.getApplicationContext(), host, Integer.valueOf(port));
			} else {
				return setProxyModern(new WebView(context).getContext()
						.getApplicationContext(), host, port, appClassName);
			}
		}
	}

	/**
	 * Clear webview proxy
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean clearProxy(Context context) {
		// An empty host with port 0 means that, on the modern route, the PROXY_CHANGE intent is
		// sent without any proxy extra.
		return setProxy(context, "", "0");
	}

	/**
	 * When object is a Class, the public static method is looked up on that class itself, and the
	 * Class is passed as the receiver, which invoke ignores for static methods. A null types array
	 * means a method with no arguments.
	 */
	private static Object invokeMethod(Object object, String methodName,
			Object[] params, Class... types) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Object out = null;
		Class<?> c = (object instanceof Class ? (Class<?>) object : object
				.getClass());
		if (types != null) {
			Method method = c.getMethod(methodName, types);
			out = method.invoke(object, params);
		} else {
			Method method = c.getMethod(methodName);
			out = method.invoke(object);
		}
		return out;
	}

	/**
	 * Only fields declared on the object's exact class are found, not inherited ones; the access
	 * check is bypassed before reading.
	 */
	private static Object getFieldValue(Object object, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {
		Object out = null;
		Field field = object.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		out = field.get(object);
		return out;
	}

	/**
	 * Reads mRequestQueue from the Network singleton. Class.forName throws, rather than returning
	 * null, when the class is absent, so a failure reaches setProxyLegacy as an exception.
	 */
	private static Object getRequestQueue(Context context)
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException,
			InvocationTargetException {
		Object ret = null;
		Class networkClass = Class.forName("android.webkit.Network");
		if (networkClass != null) {
			Object networkObj = invokeMethod(networkClass, "getInstance",
					new Object[] { context }, Context.class);
			if (networkObj != null) {
				ret = getFieldValue(networkObj, "mRequestQueue");
			}
		}
		return ret;
	}

	/**
	 * Wraps the host and port in an HttpHost with scheme http and stores it in the queue's
	 * mProxyHost field. ret becomes true only if the queue was found and the field was set;
	 * reflection failures are logged and leave it false.
	 */
	private static boolean setProxyLegacy(Context appContext, String host,
			int port) {
		WoLog.logDebug("Setting proxy with <= 3.2 API.");
		boolean ret = false;
		try {
			Class httpHostClass = Class.forName("org.apache.http.HttpHost");
			Constructor httpHostConstructor = httpHostClass.getConstructor(
					new Class[] { String.class, Integer.TYPE, String.class });
			Object proxyServer = httpHostConstructor.newInstance(new Object[] {
					host, Integer.valueOf(port), "http" });

			Object requestQueueObject = getRequestQueue(appContext);
			if (requestQueueObject != null) {
				Field mProxyHostField = requestQueueObject.getClass()
						.getDeclaredField("mProxyHost");

				mProxyHostField.setAccessible(true);
				mProxyHostField.set(requestQueueObject, proxyServer);
				ret = true;
			}
		} catch (Exception ex) {
			WoLog.logError("Setting proxy with <= 3.2 API fail.e.msg:"
					+ (ex != null ? ex.getMessage() : ""));
			ex.printStackTrace();
		}
		WoLog.logDebug("Setting proxy with <= 3.2 API successful!");
		return ret;
	}

	/**
	 * Builds a ProxyProperties from host, port and an empty third argument, then passes it to
	 * WebViewCore's private static sendStaticMessage under code 193. Any reflection failure
	 * returns false.
	 */
	private static boolean setProxyMiddle(Context appContext, String host,
			int port) {
		WoLog.logDebug("Setting proxy with > 3.2 and <= 4.3.1 API.");
		boolean ret = false;
		try {
			Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
			Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

			Method sendStaticMessageMethod = webViewCoreClass.getDeclaredMethod(
					"sendStaticMessage", new Class[] { Integer.TYPE, Object.class });

			Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(new Class[] {
					String.class, Integer.TYPE, String.class });

			sendStaticMessageMethod.setAccessible(true);
			proxyPropertiesConstructor.setAccessible(true);

			Object proxyProperties = proxyPropertiesConstructor.newInstance(new Object[] {
					host, Integer.valueOf(port), "" });
			sendStaticMessageMethod.invoke(null, new Object[] { Integer.valueOf(193),
					proxyProperties });

			ret = true;
			WoLog.logDebug("Setting proxy with > 3.2 and <= 4.3.1 API successful.");
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
			WoLog.logDebug("Setting proxy with > 3.2 and <= 4.3.1 API fail.");
		}

		return ret;
	}

	/**
	 * Empties the JVM proxy properties, then reads the application's LoadedApk to find every
	 * registered receiver whose class name contains ProxyChangeListener. It calls onReceive on
	 * each of them directly with a built PROXY_CHANGE intent. It returns true once the loop ends,
	 * even if nothing matched; the caught exceptions give false.
	 */
	@SuppressLint("NewApi")
	private static boolean setProxyModern(Context appContext, String host,
			String port, String appClassName) {
		WoLog.logDebug("Setting proxy with >= 4.4 API.");
		Class applicationClass = null;
		try {
			System.setProperty("http.proxyHost", "");
			System.setProperty("http.proxyPort", "");
			System.setProperty("https.proxyHost", "");
			System.setProperty("https.proxyPort", "");
			System.setProperty("socksProxyHost", "");
			System.setProperty("socksProxyPort", "");

			applicationClass = Class.forName(appClassName);
			// The field is read from appContext, so that context must be an instance of the class
			// named by appClassName.
			Field loadedApkField = applicationClass.getField("mLoadedApk");
			loadedApkField.setAccessible(true);
			Object loadedApk = loadedApkField.get(appContext);
			Class loadedApkClass = Class.forName("android.app.LoadedApk");
			Field receiversField = loadedApkClass
					.getDeclaredField("mReceivers");
			receiversField.setAccessible(true);
			ArrayMap<Object, Object> receivers = (ArrayMap<Object, Object>) receiversField
					.get(loadedApk);
			// mReceivers maps each context to a map of its receivers; only the keys of the inner
			// maps are inspected.
			for (Object receiverMap : receivers.values()) {
				for (Object rec : ((ArrayMap) receiverMap).keySet()) {
					Class clazz = rec.getClass();
					if (clazz.getName().contains("ProxyChangeListener")) {
						Method onReceiveMethod = clazz.getDeclaredMethod(
								"onReceive",
								new Class[] { Context.class, Intent.class });

						Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

						Class proxyPropertiesClass = null;
						String extra = "";
						// API 19 passes a ProxyProperties under the key proxy; later levels pass a
						// ProxyInfo under the PROXY_INFO extra.
						if (Build.VERSION.SDK_INT <= 19) {
							proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
							extra = "proxy";
						} else {
							proxyPropertiesClass = Class.forName("android.net.ProxyInfo");
							extra = "android.intent.extra.PROXY_INFO";
						}
						Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(new Class[] {
								String.class, Integer.TYPE, String.class });
						proxyPropertiesConstructor.setAccessible(true);
						WoLog.logDebug(host.replace(".", "") + port);
						Object proxyProperties = proxyPropertiesConstructor.newInstance(
								new Object[] { host, Integer.valueOf(port), null });
						// When the host is empty, as in clearProxy, the listener receives the
						// intent with no proxy attached.
						if (!TextUtils.isEmpty(host)) {
							WoLog.logDebug("address is not null.");
							intent.putExtra(extra, (Parcelable) proxyProperties);
						}
						WoLog.logDebug("Setting proxy with >= 4.4 API successful!");
						onReceiveMethod.invoke(rec, appContext, intent);
					}
				}
			}
			WoLog.logDebug("Setting proxy with >= 4.4 API end!");
			return true;
		} catch (ClassNotFoundException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String sErrors = errors.toString();
			WoLog.logInfo(e.getMessage());
			WoLog.logInfo(sErrors);
		} catch (NoSuchFieldException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String sErrors = errors.toString();
			WoLog.logInfo(e.getMessage());
			WoLog.logInfo(sErrors);
		} catch (IllegalAccessException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String sErrors = errors.toString();
			WoLog.logInfo(e.getMessage());
			WoLog.logInfo(sErrors);
		} catch (IllegalArgumentException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String sErrors = errors.toString();
			WoLog.logInfo(e.getMessage());
			WoLog.logInfo(sErrors);
		} catch (NoSuchMethodException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String sErrors = errors.toString();
			WoLog.logInfo(e.getMessage());
			WoLog.logInfo(sErrors);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Update WebView User-Agent field.
	 * 
	 * @param v WebView object
	 * @param authInfo stored auth configuration
	 * @param updateProxy whether to set the proxy from the stored configuration first
	 * 
	 */
	public static void updateUserAgent(WebView v, ConfigStore authInfo, boolean updateProxy) {
		if (v == null)
			return;

		// The proxy is reapplied only when auth and service status are both 0 and the stored HTTP
		// info splits into exactly two parts; for example, host:8080 gives host and 8080. Any
		// other shape leaves the proxy unchanged.
		if (updateProxy) {
			if (authInfo != null && authInfo.getAuthInfo() == 0 && authInfo.getServiceInfo() == 0) {
				String[] tokens = authInfo.getHttpInfo().split(":");
	
				if (tokens != null && tokens.length == 2)
					setProxy(v.getContext(), tokens[0], tokens[1]);
			}
		}

		String random = RequestSigner.randomDigits();
		String userAgent = v.getSettings().getUserAgentString();
		// Returns null when the agent has no Dnion tag, and the isEmpty check below treats that as
		// absent.
		String tagOld = extractUaTag(userAgent);
		String tagN = "";

		// Status 0 or 1016 gets a freshly signed tag and registers the WebView for timed refresh.
		// Any other status leaves tagN empty, so an existing tag is stripped and no new one is
		// added.
		if (authInfo != null && (authInfo.getAuthInfo() == 0 || authInfo.getAuthInfo() == 1016)) {
			String dnion = RequestSigner.buildRequest(authInfo.getAppid(),
					authInfo.getPhoneNumEncry(), authInfo.getTokenInfo(), 2,
					JsonParser.getPid(authInfo.getFlowOrder()), random).toString();
			tagN = " Dnion(" + dnion + ")";
			WoLog.logInfo("refresh ok");

			registerWebView(v, 0);
		}

		// Replacing the old section in place keeps a single Dnion tag; the tag is appended only
		// when none was found.
		if (!TextUtils.isEmpty(tagOld))
			userAgent = userAgent.replace(" Dnion(" + tagOld + ")", tagN);
		else
			userAgent += tagN;

		v.getSettings().setUserAgentString(userAgent);
	}

	/**
	 * Keyed by the class name of the WebView's context, so only one WebView per context class is
	 * kept and a later one replaces it. Type 0 stores and any other value removes. The WebView is
	 * held weakly, so the map does not keep a finished activity alive.
	 */
	private static void registerWebView(WebView v, int type) {
		String key = v.getContext().getClass().getName();

		WoLog.logDebug("key=" + key);

		// 如果webView已存在则覆盖，否则新建一个记录
		if (type == 0)
			webViews.put(key, new WeakReference<WebView>(v));
		else
			webViews.remove(key);
	}

	/**
	 * 提取UA中的签名信息
	 */
	private static String extractUaTag(String source) {
		String ret = null;
		// Lazily captures the text after Dnion( up to the next closing parenthesis, and the loop
		// stops at the first match. For example, "X Dnion(abc) Dnion(def)" yields abc. The +
		// applies only to the letter n.
		Pattern patt = Pattern.compile("Dnion+\\((.+?)(?=\\))");
		Matcher matcher = patt.matcher(source);
		while (matcher.find()) {
			ret = matcher.group(1);
			break;
		}
		return ret;
	}
	
	public static void setSdkInited(boolean inited){
		sdkInited = inited;
	}
	
	/**
	 * 启动token和WebView刷新数据
	 */
	public static void start(Handler h, Context c) {
		// stopTimer nulls both timer and task, so the branch below runs on every call and restarts
		// the schedule.
		stopTimer();
		if (timer == null && refreshTask == null) {
			appContext = c;
			startTimer();

			// authInfo is built only once, while appContext is replaced on every start.
			if (c != null && authInfo == null)
				authInfo = new ConfigStore(c);
			WoLog.logDebug("start timer.");
			// A delay of 0 runs RefreshTask at once, then every 299 seconds on the Timer's own
			// background thread.
			timer.schedule(refreshTask, 0, 299 * 1000); // 每299秒刷新一次
		}

		// The handler is replaced even when h is null.
		handler = h;
	}

	/**
	 * Skips the token-age check in checkToken and refreshes the proxy and WebViews with the
	 * current token.
	 */
	public static void refresh() {
		WoLog.logDebug("do refresh task.");

		refreshWebViews();
	}

	/**
	 * Restarts the core proxy first, then posts each WebView as message 2 so the handler does the
	 * User-Agent update on its own thread. Once stopTimer has cleared the timer, the loop posts
	 * nothing, but the proxy restart still happens.
	 */
	static void refreshWebViews() {
		WoLog.logDebug("set t auth in timer.");
		IpFlowSys.getInstance().restartProxy(true, true);

		for (Iterator<String> list = webViews.keySet().iterator(); list.hasNext();) {
			if (timer == null || refreshTask == null) {
				WoLog.logDebug("timer is stoped.");
				break;
			}

			String key = list.next();
			// A WebView that has been garbage-collected is skipped, but its map entry stays.
			WebView v = webViews.get(key).get();
			if (v == null)
				continue;

			WoLog.logDebug("set v ua in timer.");
			Message msg = new Message();
			msg.what = 2;
			msg.obj = v;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文
	 * @param flag
	 *            是否启动token和WebView更新功能
	 */
	public static void init(final Context context, int flag, Handler sessionHandler) {
		// Keeps sessionHandler only if no handler exists yet; when flag is 0, start below replaces
		// it anyway.
		if (handler == null) {
			handler = sessionHandler;
		}
		// A flag of 0 starts the refresh timer; any other value stops it.
		if (flag == 0) {
			start(sessionHandler, context);
		} else {
			stopTimer();
		}
	}

	/**
	 * Only creates the pair; start schedules the task on the timer.
	 */
	private static void startTimer() {
		timer = new Timer();
		refreshTask = new RefreshTask();
	}

	/**
	 * Requests a new token when the stored one is at least 15 days old (15*24*60*60*1000 =
	 * 1,296,000,000 ms), auth status is 0 or 1016 and service status is 0. A never-set time of 0
	 * passes the age test. authInfo must exist here, because it is read right after the init
	 * check.
	 */
	static void checkToken() {
		if(!sdkInited) {
			WoLog.logDebug("sdk not init.");
			return;
		}
		
		WoLog.logDebug("check token.");
		long tokenLastTime = authInfo.getLastGetTokenTime();

		// 更新token
		if ((System.currentTimeMillis() - tokenLastTime) >= (15L * 24 * 60 * 60 * 1000)
				&& (authInfo.getAuthInfo() == 0 || authInfo.getAuthInfo() == 1016)
				&& authInfo.getServiceInfo() == 0) {
			WoLog.logDebug("need update token.");
			AuthCallback callback = new AuthCallback();
			FlowRequests.checkUser(appContext, authInfo.getPhoneNumEncry(), authInfo.getImsi1(),
					callback);
		} else {
			// 如果不需要更新token,调用refresh接口更新代理和UA
			WoLog.logDebug("use token.");
			refreshWebViews();
		}
	}

	/**
	 * Posts a RetryTask 3000 ms later while fewer than three retries have run since the last
	 * RefreshTask; a fourth failure schedules nothing.
	 */
	static void retryAuth(SdkResult result, int errCode, String errMsg) {
		
		if(retryCount < 3) {
			retryCount++;
			handler.postDelayed(new RetryTask(), 1000*3);
		}
	}

	/**
	 * Cancels and clears the timer and the task independently, which lets start reschedule and
	 * makes refreshWebViews stop posting.
	 */
	private static void stopTimer() {
		if (timer != null) {
			WoLog.logDebug("stop timer.");
			try {
				timer.cancel();
			} catch (Exception e) {
				WoLog.logDebug("Cancel timer error.");
			}
			timer = null;
		}

		if (refreshTask != null) {
			WoLog.logDebug("stop task.");
			try {
				refreshTask.cancel();
			} catch (Exception e) {
				WoLog.logDebug("Cancel task error.");
			}
			refreshTask = null;
		}
	}
}
