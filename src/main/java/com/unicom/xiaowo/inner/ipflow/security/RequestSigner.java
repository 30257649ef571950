/*
 * Builds two signatures: one over a proxy connection's identifiers, and the
 * appid/phone/type/pid/random/sign text that IpFlowJobsTest finds inside the WebView user agent's
 * Dnion tag. randomDigits supplies a fresh random part on each call, which is why two setInfo
 * calls give different user agents.
 */
package com.unicom.xiaowo.inner.ipflow.security;

import com.unicom.xiaowo.crypto.Sha512Hasher;

import java.security.SecureRandom;

/**
 * 免流请求的签名：代理连接的签名，以及 WebView UA 中 Dnion 标记的内容
 */
public class RequestSigner {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 代理连接的签名：iccid、pid、appId、planCode、timestamp 依次拼接后的 SHA-512
     */
    public static String signParams(String iccid, String pid, String appId, String planCode, long timestamp) {
        // The values are joined with no separator and the timestamp is written in decimal: A, B,
        // C, D and 42 hash the string ABCD42. Swapping the argument order therefore changes the
        // result.
        return Sha512Hasher.hexDigest(iccid + pid + appId + planCode + timestamp);
    }

    /**
     * 每次调用生成新的随机数字串
     */
    public static String randomDigits() {
        StringBuilder sb = new StringBuilder();
        // Always 16 characters, each digit 0–9 drawn separately, with leading zeros kept.
        for (int i = 0; i < 16; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * UA 中 Dnion(...) 的内容：token 只参与签名，不出现在文本中
     */
    public static String buildRequest(String appId, String encryptedPhone, String token, int type, String pid,
                                      String random) {
        // type is appended in decimal. The returned text repeats every signed input except token.
        String sign = Sha512Hasher.hexDigest(appId + encryptedPhone + token + type + pid + random);
        return "appid=" + appId + "&phone=" + encryptedPhone + "&type=" + type + "&pid=" + pid
                + "&random=" + random + "&sign=" + sign;
    }
}
