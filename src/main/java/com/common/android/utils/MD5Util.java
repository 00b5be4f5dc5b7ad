/*
 * Hex MD5 digest of a string.
 */
package com.common.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits; null for null input.
     */
    public static String encodeByMD5(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints "ff". %02x pads, so 10
                // prints "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Covers the checked NoSuchAlgorithmException, turning any failure into null.
            return null;
        }
    }
}
