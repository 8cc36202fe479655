/*
 * Static helpers for hex text, raw bytes and big-endian integers, plus MD5 and Base64 encoding.
 */
package com.telmerex.bleplugin;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtils {

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static int hexToInt(String digits) {
        // Hex text shorter than four bytes, that is eight digits, gives 0. Bytes after the fourth
        // are ignored.
        return bigEndianIntOrZero(fromHex(digits));
    }

    public static int bigEndianIntOrZero(byte[] digits) {
        int value = 0x0;
        if (digits.length >= 4) {
            // The first byte is not masked because its sign-extended upper bits are shifted out.
            // For example, FF 00 00 01 gives 0xFF000001.
            value =
                digits[0] << 24
                    | (digits[1] & 0xFF) << 16
                    | (digits[2] & 0xFF) << 8
                    | (digits[3] & 0xFF);
        }
        return value;
    }

    public static String toHex(byte[] bytes) {
        // Each byte gives two uppercase digits. For example, 0x1F gives "1F".
        char[] chars = new char[bytes.length << 1];
        int   x;
        for (int i = 0; i < bytes.length; i++) {
            x = bytes[i] & 0xff;
            chars[i << 1] = hexDigits[x >>> 4];
            chars[(i << 1) + 1] = hexDigits[x & 0x0f];
        }
        return new String(chars);
    }

    public static byte[] fromHex(String str) {
        int len;
        // Each pair of characters gives one byte, so "1F2A" gives 0x1F 0x2A. A string of odd
        // length ends with an index exception on its last character.
        byte[] buffer = new byte[(len = str.length()) / 2];
        for (int i = 0; i < len; i += 2) {
            buffer[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                + Character.digit(str.charAt(i + 1), 16));
        }
        return buffer;
    }

    public static int bigEndianInt(byte[] bs) {
        // Needs at least four bytes, otherwise it throws an index exception.
        return bs[3] & 0xFF | (bs[2] & 0xFF) << 8 | (bs[1] & 0xFF) << 16 | (bs[0] & 0xFF) << 24;
    }

    public static short bigEndianShort(byte[] bs) {
        return (short) (bs[1] & 0xFF | (bs[0] & 0xFF) << 8);
    }

    public static byte[] md5(byte[] bs) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException(-200, "Unable to create MD5: " + e.getMessage());
        }
        md.update(bs);
        return md.digest();
    }

    public static String base64Encode(byte[] bytes) {
        // Android's DEFAULT flag wraps long output into lines and ends it with a newline, so the
        // result always ends in "\n".
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

}
