/*
 * Small stateless helpers: lenient Base64 decoding, MD5 hex digests and phone-number masking.
 */
package com.chat.base.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WKCommonUtils {
    private WKCommonUtils() {
    }

    private static class Holder {
        private static final WKCommonUtils INSTANCE = new WKCommonUtils();
    }

    public static WKCommonUtils getInstance() {
        return Holder.INSTANCE;
    }

    public byte[] base64Decode(String value) {
        // Null, empty and malformed input all give an empty array, so callers cannot tell them
        // apart.
        if (TextUtils.isEmpty(value)) return new byte[0];
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /** Lower-case hex MD5 of the text. */
    public static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff stops negative bytes from sign-extending; each byte becomes two
            // hex digits, 32 characters in all.
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the first 3 and last 4 digits of a phone number, masking the middle. */
    public static String hidePhoneNum(String phone) {
        // Numbers shorter than 8 characters come back unchanged and null becomes empty;
        // 12345678901 becomes 123****8901, and 12345678 becomes 123*5678.
        if (TextUtils.isEmpty(phone) || phone.length() < 8) return phone == null ? "" : phone;
        StringBuilder sb = new StringBuilder(phone.substring(0, 3));
        for (int i = 3; i < phone.length() - 4; i++) sb.append('*');
        return sb.append(phone.substring(phone.length() - 4)).toString();
    }
}
