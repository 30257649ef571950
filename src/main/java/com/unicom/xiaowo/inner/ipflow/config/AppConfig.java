/*
 * Holds process-wide values: the device API level, read once at class load, and the gateway host
 * and two ports, which stay empty until filled and are reset by Hosted.freshSdk between tests.
 */
package com.unicom.xiaowo.inner.ipflow.config;

import android.os.Build;

/**
 * SDK 的运行配置
 */
public class AppConfig {

    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * 免流网关的地址和端口，由鉴权结果填写
     */
    public static String downloadHost = "";
    public static String portPrimary = "";
    public static String portSecondary = "";
}
