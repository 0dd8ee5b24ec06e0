/*
 * Tokens are compared by exact string equality. A null or empty token on either side gives UNKNOWN
 * rather than a guess.
 */
package com.chat.base.config;

/** Classifies a failed request's token against the current session token. */
public final class SessionInvalidationPolicy {
    private SessionInvalidationPolicy() {
    }

    public enum Decision {
        CURRENT_SESSION,
        STALE_SESSION,
        UNKNOWN
    }

    public static Decision classify(String failedToken, String currentToken) {
        if (failedToken == null || failedToken.isEmpty()
                || currentToken == null || currentToken.isEmpty()) {
            return Decision.UNKNOWN;
        }
        return failedToken.equals(currentToken)
                ? Decision.CURRENT_SESSION
                : Decision.STALE_SESSION;
    }

    /**
     * Returns true only for two equal non-empty tokens; UNKNOWN and STALE_SESSION both give false.
     */
    public static boolean matchesCurrentSession(String failedToken,
                                                String currentToken) {
        return classify(failedToken, currentToken) == Decision.CURRENT_SESSION;
    }
}
