/*
 * Pure helpers for the teen mode PIN: a format check for a four-digit numeric code and a salted
 * SHA-256 hash that binds the PIN to a user id. The manager stores hashPin output and later calls
 * verifyPin, which recomputes the hash from the same salt, uid and input.
 */
package com.chat.base.teemode;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 青少年模式的 PIN 校验和 hash 逻辑。
 */
public final class TeenModePolicy {

    public static final int PIN_LENGTH = 4;

    private static final String PIN_SALT = "PIN_SALT_PLACEHOLDER";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private TeenModePolicy() {
    }

    /**
     * Accepts exactly PIN_LENGTH ASCII digits: "0420" passes, while "123", "12a4" and null fail.
     */
    public static boolean isValidPin(String pin) {
        if (pin == null || pin.length() != PIN_LENGTH) {
            return false;
        }
        for (int i = 0; i < pin.length(); i++) {
            char c = pin.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidConfirmation(String pin, String confirmation) {
        return isValidPin(pin) && pin.equals(confirmation);
    }

    public static String hashPin(String pin, String uid) {
        // Hashes the text salt|uid|pin, with a null uid or pin treated as empty; for uid "42" and
        // pin "1234" the input is PIN_SALT + "|42|1234".
        return sha256Hex(PIN_SALT + "|" + (uid == null ? "" : uid) + "|" + (pin == null ? "" : pin));
    }

    public static boolean verifyPin(String storedHash, String inputPin, String uid) {
        if (storedHash == null || storedHash.isEmpty() || !isValidPin(inputPin)) {
            return false;
        }
        // The comparison ignores case, so an uppercase stored hex string still matches the
        // lowercase output of sha256Hex.
        return storedHash.equalsIgnoreCase(hashPin(inputPin, uid));
    }

    static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                // Masking after the shift removes sign extension: byte 0xAF gives nibbles 10 and
                // 15, written as "af". The 32 digest bytes become 64 lowercase hex characters.
                builder.append(Character.forDigit((item >> 4) & 0xF, 16));
                builder.append(Character.forDigit(item & 0xF, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
