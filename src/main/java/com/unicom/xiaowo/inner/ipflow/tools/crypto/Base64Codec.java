/*
 * Encodes and decodes Base64 with a configurable 64-character alphabet, standard by default,
 * padding with '='. The constructor builds two lookup tables: alphabet maps a 6-bit value to its
 * character and reverseIndex maps an ASCII character back to its value, with -1 for characters
 * outside the alphabet. decode first drops every character that is neither in the alphabet nor '='
 * and then expects whole 4-character groups; encode always emits them.
 */
package com.unicom.xiaowo.inner.ipflow.tools.crypto;

import android.text.TextUtils;

/**
 * Base64编解码
 *
 */
public class Base64Codec {
    private byte[] alphabet;
    private byte[] reverseIndex;

    public Base64Codec() {
        this("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
    }

    /**
     * A custom alphabet must hold 64 distinct ASCII characters, since encode indexes values up to
     * 63 and reverseIndex has only 128 slots.
     */
    public Base64Codec(String code64) {
        initTables(code64);
    }

    /**
     * Encodes bytes into base64
     *
     * @param octetString bytes to encode
     * @return byte[] array of base64 text
     */
    public byte[] encode(byte[] octetString) {
        if (null == octetString || 0 == octetString.length) {
            return new byte[0];
        }
        int b1, b2, b3;
        // Output is 4 characters per started 3-byte group, e.g. 5 input bytes give remainder 2 and
        // 4 * (1 + 1) = 8 characters.
        byte remainderLength = (byte) (octetString.length % 3);
        byte triplets[];
        if (remainderLength == 0) {
            triplets = new byte[4 * octetString.length / 3];
        } else {
            triplets = new byte[4 * ((octetString.length / 3) + 1)];
        }
        int j = 0;
        // Each full group of 3 bytes is split into four 6-bit values; & 0xff undoes sign extension
        // so negative bytes shift correctly.
        for (int i = 0; i < (octetString.length - remainderLength); i += 3) {
            b1 = octetString[i] & 0xff;
            b2 = octetString[i + 1] & 0xff;
            b3 = octetString[i + 2] & 0xff;
            triplets[j] = alphabet[(b1 >>> 2) & 0x3f];
            triplets[j + 1] = alphabet[((b1 << 4) | (b2 >>> 4)) & 0x3f];
            triplets[j + 2] = alphabet[((b2 << 2) | (b3 >>> 6)) & 0x3f];
            triplets[j + 3] = alphabet[(b3) & 0x3f];
            j += 4;
        }

        switch (remainderLength) {
            // One trailing byte fills two characters plus two '=', e.g. "M" (77): 77 >>> 2 = 19
            // gives 'T', (77 << 4) & 0x3f = 16 gives 'Q', result "TQ==".
            case 1:
                b1 = octetString[octetString.length - 1] & 0xff;
                int octet1 = (b1 >>> 2) & 0x3f;
                int octet2 = (b1 << 4) & 0x3f;
                triplets[triplets.length - 4] = alphabet[octet1];
                triplets[triplets.length - 3] = alphabet[octet2];
                triplets[triplets.length - 2] = '=';
                triplets[triplets.length - 1] = '=';
                break;

            // Two trailing bytes fill three characters plus one '='.
            case 2:
                b1 = octetString[octetString.length - 2] & 0xff;
                b2 = octetString[octetString.length - 1] & 0xff;
                octet1 = (b1 >>> 2) & 0x3f;
                octet2 = ((b1 << 4) | (b2 >>> 4)) & 0x3f;
                int octet3 = (b2 << 2) & 0x3f;
                triplets[triplets.length - 4] = alphabet[octet1];
                triplets[triplets.length - 3] = alphabet[octet2];
                triplets[triplets.length - 2] = alphabet[octet3];
                triplets[triplets.length - 1] = '=';
                break;
            default:
                break;
        }
        return triplets;
    }

    public byte[] decode(String base64Text) {
        if (TextUtils.isEmpty(base64Text)) {
            return new byte[0];
        }
        base64Text = stripInvalidChars(base64Text);
        byte octets[];

        // The padding decides the output size: "xx==" leaves one byte in the last group, "xxx="
        // leaves two, and no padding leaves three.
        if (base64Text.charAt(base64Text.length() - 2) == '=') {
            octets = new byte[(base64Text.length() / 4 - 1) * 3 + 1];
        } else if (base64Text.charAt(base64Text.length() - 1) == '=') {
            octets = new byte[(base64Text.length() / 4 - 1) * 3 + 2];
        } else {
            octets = new byte[base64Text.length() / 4 * 3];
        }
        byte b1 = 0;
        byte b2 = 0;
        byte b3 = 0;
        byte b4 = 0;
        int j = 0;
        // All groups except the last are decoded here; the bound length - 4 stops before the final
        // group, which is handled below according to its padding. reverseIndex values are 0 to 63,
        // so the shifts pick up no sign bits and the byte cast keeps the low 8 bits.
        for (int i = 0; i < (base64Text.length() - 4); i += 4) {
            b1 = reverseIndex[base64Text.charAt(i)];
            b2 = reverseIndex[base64Text.charAt(i + 1)];
            b3 = reverseIndex[base64Text.charAt(i + 2)];
            b4 = reverseIndex[base64Text.charAt(i + 3)];
            octets[j] = (byte) ((b1 << 2) | (b2 >> 4));
            octets[j + 1] = (byte) ((b2 << 4) | (b3 >> 2));
            octets[j + 2] = (byte) ((b3 << 6) | b4);
            j += 3;
        }

        // Trace for "TQ==": the array has (1 - 1) * 3 + 1 = 1 slot, the loop does nothing, and (19
        // << 2) | (16 >> 4) = 77 recovers "M".
        if (base64Text.charAt(base64Text.length() - 2) == '=') {
            b1 = reverseIndex[base64Text.charAt(base64Text.length() - 4)];
            b2 = reverseIndex[base64Text.charAt(base64Text.length() - 3)];
            octets[octets.length - 1] = (byte) ((b1 << 2) | (b2 >> 4));
        } else if (base64Text.charAt(base64Text.length() - 1) == '=') {
            b1 = reverseIndex[base64Text.charAt(base64Text.length() - 4)];
            b2 = reverseIndex[base64Text.charAt(base64Text.length() - 3)];
            b3 = reverseIndex[base64Text.charAt(base64Text.length() - 2)];
            octets[octets.length - 2] = (byte) ((b1 << 2) | (b2 >> 4));
            octets[octets.length - 1] = (byte) ((b2 << 4) | (b3 >> 2));
        } else {
            b1 = reverseIndex[base64Text.charAt(base64Text.length() - 4)];
            b2 = reverseIndex[base64Text.charAt(base64Text.length() - 3)];
            b3 = reverseIndex[base64Text.charAt(base64Text.length() - 2)];
            b4 = reverseIndex[base64Text.charAt(base64Text.length() - 1)];
            octets[octets.length - 3] = (byte) ((b1 << 2) | (b2 >> 4));
            octets[octets.length - 2] = (byte) ((b2 << 4) | (b3 >> 2));
            octets[octets.length - 1] = (byte) ((b3 << 6) | b4);
        }
        return octets;
    }

    private void initTables(String code64) {
        char[] map = code64.toCharArray();
        alphabet = new byte[map.length];
        reverseIndex = new byte[128];
        // Every slot starts at -1 so isValidChar can tell unknown characters apart from the one
        // mapped to 0.
        java.util.Arrays.fill(reverseIndex, (byte) -1);
        for (int i = 0; i < map.length; i++) {
            alphabet[i] = (byte) map[i];
            reverseIndex[alphabet[i]] = (byte) i;
        }
    }

    private String stripInvalidChars(String input) {
        StringBuffer result = new StringBuffer();
        byte b = '_';
        for (int i = 0, length = input.length(); i < length; i++) {
            // The char is narrowed to a byte for the check, while the original char is what gets
            // appended.
            b = (byte) input.charAt(i);
            if (isValidChar(b)) {
                result.append(input.charAt(i));
            }
        }
        return result.toString();
    }

    private boolean isValidChar(byte b) {
        // '=' is kept even though it has no reverseIndex entry, so decode can still see the
        // padding.
        if (b == '=')
            return true;
        if ((b >= 0) && (b < 128)) {
            if (reverseIndex[b] == -1) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
