/*
 * Classifies an account-status response against the session it was requested for. A response that
 * arrives during logout, or whose uid, token or generation no longer matches the current session,
 * is STALE. Otherwise a terminal error logs out, a non-200 code or mismatched response uid
 * retries, a status other than 1 logs out, and only an allowed login passes.
 */
package com.chat.base.config;

public final class AccountStatusGate {

    public enum Decision {
        ALLOW,
        RETRY,
        LOGOUT,
        STALE
    }

    public static boolean terminalError(int statusCode, String code) {
        // && binds tighter than ||, so any 401 is terminal while a 403 is terminal only with a
        // banned or destroyed code.
        return statusCode == 401 || statusCode == 403
                && ("ACCOUNT_BANNED".equals(code)
                || "ACCOUNT_DESTROYED".equals(code));
    }

    public static Decision decide(String expectedUid,
                                  String expectedToken,
                                  long expectedGeneration,
                                  String currentUid,
                                  String currentToken,
                                  long currentGeneration,
                                  boolean loggingOut,
                                  int statusCode,
                                  String responseUid,
                                  int status,
                                  boolean loginAllowed,
                                  String code) {
        if (loggingOut || expectedUid == null || expectedUid.isEmpty()
                || expectedToken == null || expectedToken.isEmpty()
                || !expectedUid.equals(currentUid)
                || !expectedToken.equals(currentToken)
                || expectedGeneration != currentGeneration) {
            return Decision.STALE;
        }
        if (terminalError(statusCode, code)) return Decision.LOGOUT;
        if (statusCode != 200 || !expectedUid.equals(responseUid)) {
            return Decision.RETRY;
        }
        if (status != 1) return Decision.LOGOUT;
        return loginAllowed ? Decision.ALLOW : Decision.RETRY;
    }
}
