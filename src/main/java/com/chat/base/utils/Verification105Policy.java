/*
 * Matches verification-105 text of at most 160 chars where 105 is not followed by another digit,
 * and accepts acknowledgements that are HTTP 2xx with body status 200.
 */
package com.chat.base.utils;

public final class Verification105Policy {
    private Verification105Policy() {
    }

    public static boolean matches(String value) {
        return value != null
                && value.length() <= 160
                && value.matches("(?s).*验证失败[\\s:：,，-]*105(?![0-9]).*");
    }

    public static boolean acceptsAck(int httpStatus, int bodyStatus) {
        return httpStatus >= 200 && httpStatus < 300 && bodyStatus == 200;
    }
}
