/*
 * Static wrappers that build a fresh standard-alphabet Base64Codec per call; null or empty input
 * returns an empty result without building a codec.
 */
package com.unicom.xiaowo.inner.ipflow.tools.crypto;

import android.text.TextUtils;

public class Base64Helper {

    public static byte[] decodeBase64(String base64, int flags) {
        if (TextUtils.isEmpty(base64)) {
            return new byte[0];
        }
        Base64Codec base = new Base64Codec();
        // Line breaks are removed and outer whitespace trimmed before decoding.
        return base.decode(base64.replaceAll("[\\r\\n]", "").trim());
    }

    public static String encodeBase64ToString(byte[] input, int flags) {
        if (null == input || 0 == input.length) {
            return "";
        }
        return new String(encodeBase64(input, flags));
    }

    public static byte[] encodeBase64(byte[] input, int flags) {
        if (null == input || 0 == input.length) {
            return new byte[0];
        }
        Base64Codec base = new Base64Codec();
        return base.encode(input);
    }


}
