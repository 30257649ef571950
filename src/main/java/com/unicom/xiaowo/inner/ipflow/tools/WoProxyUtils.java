/*
 * Java side of the WoProxy native library: the static initializer loads it once when the class is
 * first initialized and records success in isLoadLibrary, logging rather than throwing on failure.
 * The instance methods are implemented natively and return int values; if loading failed, calling
 * any of them throws UnsatisfiedLinkError.
 */
package com.unicom.xiaowo.inner.ipflow.tools;

import android.util.Log;

/**
 * so调用class
 *
 */
public class WoProxyUtils {
    private static final String TAG = "WoProxyUtils";

    private static boolean isLoadLibrary;

    static {
        try {
            System.loadLibrary("WoProxy");
            Log.i(TAG, "Nativie library  libWoProxy.so load success!");
            isLoadLibrary = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Nativie library not found! Please copy libWoProxy.so into your project");
            isLoadLibrary = false;
        } catch (Throwable e) {
            isLoadLibrary = false;
            Log.d(TAG, "Failed to load library WoProxy: " + e.getMessage());
        }
    }

    public native int start();

    public native int close();

    public native int setDebugMode(int debmode);

    public native int setConnInfo(String ip, int port, String account, String token, String sessionID, String devID,
                                  String IMSI, String IMEI, String networkType);
}
