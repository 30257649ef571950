/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, a fixed IV, UTF-8
 * text and Base64 ciphertext. encrypt and decrypt use the built-in key constant; the WithKey
 * variants take key text from the caller, and text encrypted with one key decrypts only with the
 * same key. Empty input maps to the empty string, and every failure is rethrown unchanged through
 * sneakyThrow, so checked exceptions such as BadPaddingException reach callers without being
 * declared.
 */
package com.unicom.xiaowo.inner.ipflow.tools.crypto;

import android.text.TextUtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtils {

    /**
     * The UTF-8 bytes of this key text go to DESedeKeySpec, which needs at least 24 bytes and uses
     * the first 24.
     */
    private static final String DES_PWD_KEY = "YOUR_24_BYTE_DES_KEY_HERE";

    public static String encrypt(String string) {
        try {
            if (TextUtils.isEmpty(string)) {
                return "";
            }
            DESedeKeySpec dks = new DESedeKeySpec(DES_PWD_KEY.getBytes("utf-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey key = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec("01234567".getBytes("utf-8"));
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // PKCS5 pads to whole 8-byte blocks, e.g. a 5-byte plaintext gives 8 cipher bytes and
            // 12 Base64 characters.
            byte[] b = cipher.doFinal(string.getBytes("utf-8"));
            return Base64Helper.encodeBase64ToString(b, 1).replaceAll("[\\r\\n]", "").trim();
        } catch (Throwable e) {
            throw CryptoUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    public static String encryptWithKey(String string, String keyText) {
        try {
            if (TextUtils.isEmpty(string)) {
                return "";
            }
            // keyText must also give at least 24 UTF-8 bytes, otherwise key construction throws
            // InvalidKeyException.
            DESedeKeySpec dks = new DESedeKeySpec(keyText.getBytes("utf-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey key = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec("01234567".getBytes("utf-8"));
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] b = cipher.doFinal(string.getBytes("utf-8"));
            return Base64Helper.encodeBase64ToString(b, 1).replaceAll("[\\r\\n]", "").trim();
        } catch (Throwable e) {
            throw CryptoUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    public static String decrypt(String string) {
        try {
            if (TextUtils.isEmpty(string)) {
                return "";
            }
            // Line breaks and outer spaces are removed so wrapped ciphertext still decodes; a
            // wrong key or altered text typically fails in doFinal with a padding error.
            string = string.replaceAll("[\\r\\n]", "").trim();
            DESedeKeySpec dks = new DESedeKeySpec(DES_PWD_KEY.getBytes("utf-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey key = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec("01234567".getBytes("utf-8"));
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] b = cipher.doFinal(Base64Helper.decodeBase64(string, 1));
            return new String(b, "utf-8");
        } catch (Throwable e) {
            throw CryptoUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    public static String decryptWithKey(String string, String keyText) {
        try {
            if (TextUtils.isEmpty(string)) {
                return "";
            }
            string = string.replaceAll("[\\r\\n]", "").trim();
            DESedeKeySpec dks = new DESedeKeySpec(keyText.getBytes("utf-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey key = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec("01234567".getBytes("utf-8"));
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] b = cipher.doFinal(Base64Helper.decodeBase64(string, 1));
            return new String(b, "utf-8");
        } catch (Throwable e) {
            throw CryptoUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    // 原样抛出异常，而无需在方法上声明受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so any
        // Throwable leaves unchecked; the declared return type only lets callers write throw, as
        // the method never returns.
        throw (T) thrown;
    }
}
