/*
 * Encrypts and decrypts strings with AES in ECB mode and PKCS5 padding, keyed by the MD5 digest of
 * a text key. Bytes are rendered as hex by one shared toHex helper, and MD5() exposes the same
 * digest as lower-case hex. Both cipher methods catch every exception, log it and return null.
 */
package com.common.android.datasync;

import com.common.android.utils.TLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 with a key of any length (its MD5 digest is the 16-byte key). The same key and text
 * always give the same upper-case hex output, which is safe as text and as a folder name.
 */
public class AESUtil {
    private static final String TAG = "AESUtil";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Returns null when encryption fails.
     */
    public static String encrypt(String key, String plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyOf(key));
            // PKCS5 pads to whole 16-byte blocks. A 5-byte text becomes 16 bytes, or 32 hex
            // characters; a 16-byte text gains a full pad block, giving 32 bytes and 64
            // characters.
            return toHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            TLog.e(TAG, "encrypt failed: " + e);
            return null;
        }
    }

    /**
     * Returns null when the text was not made by encrypt() with the same key.
     */
    public static String decrypt(String key, String cipherText) {
        try {
            // Each byte comes from two hex characters: "FF" parses to 255 and casts to byte -1. A
            // null text throws inside the try, so it also returns null.
            byte[] data = new byte[cipherText.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(cipherText.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            TLog.e(TAG, "decrypt failed: " + e);
            return null;
        }
    }

    /**
     * 32 lower-case hex characters.
     */
    public static String MD5(String text) {
        // Unlike encrypt and decrypt, this method throws on a null text, because nothing catches
        // the exception.
        return toHex(md5(text)).toLowerCase();
    }

    private static SecretKeySpec keyOf(String key) {
        return new SecretKeySpec(md5(key), "AES");
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // %02X prints a byte as unsigned with two characters: -1 gives "FF" and 10 gives "0A".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
