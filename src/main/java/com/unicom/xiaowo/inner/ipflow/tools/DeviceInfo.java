/*
 * Reads device and network identifiers from Android system services and formats them as
 * fixed-shape strings. getImei, getImsi and getMobileImsi share one normalization: a value that is
 * null, empty or not all digits becomes the empty string, anything longer than 15 digits is cut to
 * 15, and anything shorter is right-padded with zeros to 15. getMobileImsi reaches the
 * subscription of the default data SIM through reflection and falls back to getImsi when the
 * subscription id cannot be read. The remaining static helpers classify the IMSI, hash strings
 * with MD5, and report network type, OS release and a compact timestamp; none of them keep state.
 */
package com.unicom.xiaowo.inner.ipflow.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.config.AppConfig;
import com.unicom.xiaowo.inner.ipflow.log.common.WoLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class DeviceInfo {
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 是否联通sim卡
     */
    public static boolean isUnicomImsi(String imsi) {
        // True when any of the three five-digit codes appears anywhere in the IMSI, not only at
        // its start; null or empty input gives false.
        if (!TextUtils.isEmpty(imsi)) {
            if (imsi.contains("46001") || imsi.contains("46006") || imsi.contains("46009")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDigitsOnly(String number) {
        if (number != null && !"".equals(number)) {
            // The pattern allows zero or more digits, but the guard above has already rejected
            // empty input, so a match means at least one digit and nothing else; a sign, space or
            // letter fails.
            Pattern pattern = Pattern.compile("[0-9]*");
            return pattern.matcher(number).matches();
        }
        return false;
    }

    /**
     * 获取imei
     */
    public static final String getImei(Context context) {
        String imei = "";
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can throw, for example a SecurityException when the phone-state permission
        // is missing; any exception is turned into the empty identifier.
        try {
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            imei = "";
        }
        if (imei == null || !isDigitsOnly(imei)) {
            imei = "";
        }

        // Normalize to exactly 15 characters, e.g. 17 digits keep the first 15 and "12345" becomes
        // "123450000000000"; an empty value stays empty.
        if (imei.length() > 15) {
            imei = imei.substring(0, 15);
        } else if (imei.length() > 0 && imei.length() < 15) {
            StringBuffer sbf = new StringBuffer();
            for (int i = 0; i < (15 - imei.length()); i++) {
                sbf.append("0");
            }
            imei = imei + sbf.toString();
        }
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters.
     */
    public static String md5(String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] result = md.digest();
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < result.length; i++) {
                // Java bytes are signed, so a digest byte of -1 becomes 255 and prints as "ff";
                // values below 16 get a leading zero, so 10 prints as "0a" rather than "a".
                int num = result[i];
                if (num < 0) {
                    num = num + 256;
                }
                if (num < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(num));
            }
            String newString = sb.toString();
            return newString;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取imsi
     */
    public static final String getImsi(Context context) {
        // Same flow and normalization as getImei, but with the subscriber id from the default
        // TelephonyManager.
        String imsi = "";
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            imsi = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            imsi = "";
        }
        if (imsi == null || !isDigitsOnly(imsi)) {
            imsi = "";
        }
        if (imsi.length() > 15) {
            imsi = imsi.substring(0, 15);
        } else if (imsi.length() > 0 && imsi.length() < 15) {
            StringBuffer sbf = new StringBuffer();
            for (int i = 0; i < (15 - imsi.length()); i++) {
                sbf.append("0");
            }
            imsi = imsi + sbf.toString();
        }
        if (imsi == null) {
            imsi = "";
        }
        return imsi;
    }

    public static String getMobileImsi(Context context) {
        // Resolves the default data subscription id, then reads that subscription's subscriber id;
        // the API branch is chosen by AppConfig.SDK_VERSION rather than the running device, and a
        // mismatch ends in a NoSuchMethodException that is logged and yields the empty string.
        String imsi = "";
        int sdkVersion = AppConfig.SDK_VERSION;
        try {
            Class<?> c = Class.forName("android.telephony.SubscriptionManager");
            Method getDefaultDataSubId = null;
            if (sdkVersion >= Build.VERSION_CODES.N) {
                getDefaultDataSubId = c.getMethod("getDefaultDataSubscriptionId");
            } else {
                getDefaultDataSubId = c.getMethod("getDefaultDataSubId");
            }
            getDefaultDataSubId.setAccessible(true);
            boolean isLong = true;
            // The method is static, so the receiver passed to invoke is ignored; the boxed type of
            // the returned id decides whether the int or the long overload is looked up below.
            Object sub = getDefaultDataSubId.invoke(c);
            if (sub instanceof Long) {
                isLong = true;
            } else if (sub instanceof Integer) {
                isLong = false;
            } else {
                // can't get the sim id, just use the default sim imsi
                return getImsi(context);
            }

            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            Object result = null;
            // From N, createForSubscriptionId gives a TelephonyManager bound to that subscription;
            // earlier, a getSubscriberId overload taking the id is called instead.
            if (sdkVersion >= Build.VERSION_CODES.N) {
                if (!isLong) {
                    Method createForSubscriptionId = TelephonyManager.class.getDeclaredMethod("createForSubscriptionId", int.class);
                    createForSubscriptionId.setAccessible(true);
                    telephonyManager = (TelephonyManager) createForSubscriptionId.invoke(telephonyManager, sub);
                } else {
                    Method createForSubscriptionId = TelephonyManager.class.getDeclaredMethod("createForSubscriptionId", long.class);
                    createForSubscriptionId.setAccessible(true);
                    telephonyManager = (TelephonyManager) createForSubscriptionId.invoke(telephonyManager, sub);
                }
                imsi = telephonyManager.getSubscriberId();
            } else {
                if (!isLong) {
                    Method getSubscriberId = TelephonyManager.class.getDeclaredMethod("getSubscriberId", int.class);
                    getSubscriberId.setAccessible(true);
                    result = getSubscriberId.invoke(telephonyManager, sub);
                } else {
                    Method getSubscriberId = TelephonyManager.class.getDeclaredMethod("getSubscriberId", long.class);
                    getSubscriberId.setAccessible(true);
                    result = getSubscriberId.invoke(telephonyManager, sub);
                }
                if (result != null) {
                    imsi = result.toString();
                }
            }
            // Same 15-digit normalization as getImei and getImsi.
            if (imsi == null || !isDigitsOnly(imsi)) {
                imsi = "";
            }
            if (imsi.length() > 15) {
                imsi = imsi.substring(0, 15);
            } else if (imsi.length() > 0 && imsi.length() < 15) {
                StringBuffer sbf = new StringBuffer();
                for (int i = 0; i < (15 - imsi.length()); i++) {
                    sbf.append("0");
                }
                imsi = imsi + sbf.toString();
            }
        } catch (NoSuchMethodException e) {
            // Reflection failures are logged and the method returns the empty string; exceptions
            // of other types propagate to the caller.
            WoLog.logError("getMobileImsi: " + "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            WoLog.logError("getMobileImsi: " + "IllegalAccessException");
        } catch (IllegalArgumentException e) {
            WoLog.logError("getMobileImsi: " + "IllegalArgumentException");
        } catch (InvocationTargetException e) {
            WoLog.logError("getMobileImsi: " + "InvocationTargetException");
        } catch (ClassNotFoundException e) {
            WoLog.logError("getMobileImsi: " + "ClassNotFoundException");
        } catch (SecurityException e) {
            WoLog.logError("getMobileImsi: " + "SecurityException");
        }
        if (imsi == null) {
            imsi = "";
        }
        return imsi;
    }

    /**
     * 获取网络类型
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        String networkType = "";
        // Returns "WIFI", "3/4G" for any mobile connection, or the empty string when there is no
        // active network or it is of another type.
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = "WIFI";
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = "3/4G";
            }
        }
        return networkType;
    }

    // 获取当前操作系统版本号
    public static String getOsVersion() {
        String release = "";
        release = Build.VERSION.RELEASE;
        return release;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentTimestamp() {
        // Formats the current time in the default time zone as 14 digits, year down to seconds;
        // building a formatter per call means concurrent calls share no SimpleDateFormat instance.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        return str;
    }

}
