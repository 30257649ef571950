package com.unicom.xiaowo.crypto;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-512。
 * 
 */
public class Sha512Hasher {

    /**
     * 对应于algo1的MD。
     * 
     * @param algo1
     *            算法名称
     * @return MD
     */
    public static MessageDigest getDigest(String algo1) {
        // Turns the checked NoSuchAlgorithmException into an unchecked IllegalArgumentException,
        // so callers need no try block. Each call gets a new MessageDigest, so no digest state is
        // shared between callers.
        try {
            return MessageDigest.getInstance(algo1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 返回SHA-512MD。
     * 
     * @return SHA-512 MD
     */
    public static MessageDigest getSha512Digest() {
        return getDigest("SHA-512");
    }

    /**
     * 对indata计算SHA-512摘要。
     * 
     * @param indata
     *            byte[]型原始数据
     * @return byte[]型 SHA-512 hash值
     */
    public static byte[] digest(byte[] indata) {
        return getSha512Digest().digest(indata);
    }

    /**
     * 对indata计算SHA-512摘要。
     * 
     * @param indata
     *            String型原始数据
     * @return byte[]型 SHA-512 hash值
     */
    public static byte[] digestUtf8(String indata) {
        // The string is hashed as its UTF-8 bytes, so the same text always gives the same digest
        // on any platform.
        return digest(StringUtils.getBytesUtf8(indata));
    }

    /**
     * 对indata计算SHA-512摘要。
     * 
     * @param indata
     *            String型原始数据
     * @return String型 SHA-512 hash值
     */
    public static String hexDigest(String indata) {
        // A SHA-512 digest is 64 bytes, so this returns 128 hex characters at two per byte.
        return Hex.encodeHexString(digestUtf8(indata));
    }
}
