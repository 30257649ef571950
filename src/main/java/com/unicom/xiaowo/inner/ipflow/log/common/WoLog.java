/*
 * Static logging helpers under one tag: debug messages print only while the flag is on, while info
 * and error always print. The singleton sets the flag once and passes the mode to WoProxyUtils.
 * Later getInstance calls ignore their argument, and setDebug changes only the flag.
 */
package com.unicom.xiaowo.inner.ipflow.log.common;

import android.util.Log;

import com.unicom.xiaowo.inner.ipflow.tools.WoProxyUtils;

/**
 * 调试日志工具
 *
 *
 */
public class WoLog {
	private static WoLog instance;
	
	private static boolean debugEnabled = false;
		
	protected static WoLog getInstance(boolean isDebug){
		if(instance == null){
			instance = new WoLog(isDebug);			
		}
		return instance;
	}
	
	private WoLog(boolean isDebug){
		debugEnabled = isDebug;
		new WoProxyUtils().setDebugMode(isDebug?1:0);
	}
	
	public static void logDebug(String message){
		if(debugEnabled){			
			Log.i("WoProxy",message);
		}
	}
	
	public static void logInfo(String message){
		Log.i("WoProxy","info:"+message);
	}
	
	public static void logError(String message){
		Log.e("WoProxy",message);	
	}
	
	protected void setDebug(boolean isDebug){
		debugEnabled = isDebug;	
	}

}
