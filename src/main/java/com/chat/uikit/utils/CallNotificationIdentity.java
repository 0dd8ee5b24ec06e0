/*
 * Derives notification identifiers from a call room name: an int id and a string tag. Both depend
 * only on the name, so the same room yields the same values on every call.
 */
package com.chat.uikit.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class CallNotificationIdentity {

    private static final int PREFIX = 0x20000000;

    private CallNotificationIdentity() {
    }

    public static int id(String roomName) {
        String value = roomName == null ? "" : roomName;
        // Masking to the low 28 bits and OR-ing in bit 29 keeps every id between 0x20000000 and
        // 0x2FFFFFFF, always positive.
        return PREFIX | (value.hashCode() & 0x0FFFFFFF);
    }

    public static boolean isValidRoomName(String roomName) {
        return roomName != null && !roomName.trim().isEmpty();
    }

    public static String tag(String roomName) {
        if (!isValidRoomName(roomName)) {
            throw new IllegalArgumentException("roomName required");
        }
        try {
            // SHA-256 is required on every Java platform, so the catch only satisfies the checked
            // exception. The tag is the fixed prefix followed by 64 lowercase hex digits.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(roomName.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("rongyan-call-");
            for (byte item : digest) {
                builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
