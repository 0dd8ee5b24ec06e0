/*
 * Detects a real-name challenge from an error body containing the REALNAME_REQUIRED error code as
 * a literal substring, or from a 403 response whose message contains the real-name text.
 */
package cn.telrenix.im.crystalgift.service;

/** Recognises the crystal-gift real-name challenge. */
public final class CrystalGiftRealNamePolicy {
    public static final String ERROR_CODE = "REALNAME_REQUIRED";
    public static final int VERIFICATION_REQUIRED = 4601;

    private CrystalGiftRealNamePolicy() {}

    public static boolean isVerificationRequired(int statusCode, String message, String errorBody) {
        if (errorBody != null && errorBody.contains("\"error_code\":\"" + ERROR_CODE + "\"")) {
            return true;
        }
        return statusCode == 403 && message != null && message.contains("实名认证");
    }
}
