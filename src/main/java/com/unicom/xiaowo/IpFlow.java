/*
 * Public singleton front end that hands each SDK call to the shared IpFlowSys object, logging each
 * call under the "WoProxy" tag. getInstance builds the front end on first use. The private
 * constructor stores IpFlowSys.getInstance() in a static field, and every later call goes through
 * that field. Most methods silently do nothing while the field is null. The two show overloads and
 * refresh instead fetch IpFlowSys again and carry on. Results of start, getProvince and
 * getFlowInfo come back through the SdkResult passed in, not through return values.
 */
package com.unicom.xiaowo;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.unicom.xiaowo.inner.core.IpFlowSys;
import com.unicom.xiaowo.inner.ipflow.interfaces.SdkResult;

/**
 * 功能描述：
 *          提供免流相关操作
 *
 */
public class IpFlow {

	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static IpFlow m_cInstance = null;
	/**
	 * Static and shared, set by the constructor; show and refresh set it again if it is null when
	 * they run.
	 */
	private static IpFlowSys m_cIpFlowSys = null;
	public final static int NO_ERROR = 1;
	public final static int MSG_REQUEST_ORDER_RESULT = 0;
	public final static int MSG_REQUEST_UNORDER_RESULT = 1;
	public final static int MSG_REQUEST_ASK_FLOW_RESULT = 2;
	public final static String ACTION_WOPROXY = "com.ss.android.article.news.woproxy";

	/**
	 * The method is synchronized so that two threads calling it at the same time cannot each build
	 * their own instance.
	 */
	public synchronized static IpFlow getInstance() {
		if (null == m_cInstance) {
			m_cInstance = new IpFlow();
		}
		return m_cInstance;
	}

	private IpFlow() {
		Log.d("WoProxy", "IcSys construct");
		m_cIpFlowSys = IpFlowSys.getInstance();
	}

	/**
	 * 功能描述：
	 *          初始化SDK
	 * @param context
	 *            上下文
	 * @param m_cResult
	 *            用于返回状态码的接口
	 */
	public void start(Context context, String cpid, String appid,
			String key, boolean autoStart, SdkResult m_cResult) {
		// If the IpFlowSys reference is missing, start is skipped, no log line is written and
		// m_cResult is never called.
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys init");
			// Every argument is passed through unchanged; the outcome is reported later through
			// m_cResult.
			m_cIpFlowSys.init(context, cpid, appid, key, autoStart,
					m_cResult);
		}
	}
	
	/**
	 * Same as the other start, but passes imsi through to initWithImsi.
	 */
	public void start(Context context, String cpid, String appid,
			String key, String imsi, boolean autoStart, SdkResult m_cResult) {
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys init");
			// Same path as the other start overload, except it calls initWithImsi so the supplied
			// imsi is handed on as well.
			m_cIpFlowSys.initWithImsi(context, cpid, appid,
					key, imsi, autoStart, m_cResult);
		}
	}

	/**
	 * 功能描述：
	 *          设置调试模式
	 * @param context
	 *            上下文
	 */
	public void setDebugMode(Context context, int mode) {
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys setDebugMode");
			m_cIpFlowSys.setDebugMode(context, mode);
		}
	}

	/**
	 * 功能描述：
	 *          获取调试模式
	 * @param context
	 *            上下文
	 * @return 未初始化时返回0
	 */
	public int getDebugMode(Context context) {
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys getDebugMode");
			// Reads the value through getServiceMode, not through a method named after the debug
			// mode.
			return m_cIpFlowSys.getServiceMode(context);
		}
		return 0;
	}

	/**
	 * 功能描述：
	 *          显示服务对话框
	 * @param context
	 *            上下文
	 */
	public void show(Context context) {
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys show");
			m_cIpFlowSys.showServiceDialog(context);
		} else {
			Log.d("WoProxy", "mIpFlowSys is null");
			// Unlike most methods here, a null reference is repaired by fetching the singleton
			// again, so the dialog is still shown.
			m_cIpFlowSys = IpFlowSys.getInstance();
			m_cIpFlowSys.showServiceDialog(context);
		}
	}

	/**
	 * 功能描述：
	 *          设置代理
	 * @param context
	 *            上下文
	 */
	public void setProxy(Context context) {
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys setProxy");
			// The context argument is not used; connectProxy takes no parameters.
			m_cIpFlowSys.connectProxy();
		}
	}
	
	/**
	 * 功能描述：
	 *          获取当前手机的省份卡信息
	 * @param result
	 *            用于返回状态码和省份卡信息的接口
	 */
	public void getProvince(SdkResult result) {
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys getProvince");
			m_cIpFlowSys.getProvince(result);
		}
	}

	/**
	 * 功能描述：
	 *          获取流量信息
	 * @param result
	 *            用于返回状态码和流量信息的接口
	 */
	public void getFlowInfo(SdkResult result) {
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys getFlowInfo");
			m_cIpFlowSys.getFlowInfo(result);
		}
	}

	/**
	 * 功能描述：
	 *          设置WebView信息
	 * @param view
	 *            WebView对象
	 */
	public void setInfo(WebView view) {
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys setInfo(view)");
			// Passes true as the flag; SessionHandler passes false for the same call.
			m_cIpFlowSys.setWebViewInfo(view, true);
		}
	}
	
	/**
	 * 功能描述：
	 *          SDK加载URL对话框
	 * @param context
	 *            上下文
	 * @param url
	 *            URL地址字符串
	 */
	public void show(Context context, String url) {
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys show url");
			m_cIpFlowSys.showUrlDialog(context, url);
		} else {
			Log.d("WoProxy", "mIpFlowSys is null and show url");
			// Same fallback as show(Context): fetch the singleton again, then load the URL.
			m_cIpFlowSys = IpFlowSys.getInstance();
			m_cIpFlowSys.showUrlDialog(context, url);
		}
	}
	
	/**
	 * 功能描述：
	 *          刷新
	 * @param context
	 *            上下文
	 */
	public void refresh(Context context, int flag) {
		if (null != m_cIpFlowSys) {
			Log.d("WoProxy", "IcSys refresh");
			m_cIpFlowSys.setNetworkConfig(context, flag);
		} else {
			Log.d("WoProxy", "mIpFlowSys is null and refresh");
			// The flag is forwarded unchanged to setNetworkConfig on both branches.
			m_cIpFlowSys = IpFlowSys.getInstance();
			m_cIpFlowSys.setNetworkConfig(context, flag);
		}
	}
	
}
