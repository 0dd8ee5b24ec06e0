/*
 * Decides whether an orientation request from a short-drama container is applied. It checks the
 * container, the page, the mode, the request fields and then the ordering, and returns the first
 * failing reason. Accepted request ids must strictly increase, and the last accepted id is kept
 * until reset returns it to zero.
 */
package com.chat.base.act;

final class ShortDramaOrientationGate {

    private long lastRequestId;

    Decision evaluate(boolean localContainer, boolean sealedMain, String mode,
                      long requestId, String shortDramaId,
                      String episodeId) {
        if (!localContainer) return Decision.rejected(mode, "not_short_drama");
        if (!sealedMain) return Decision.rejected(mode, "untrusted_page");
        if (!"landscape".equals(mode) && !"portrait".equals(mode)) {
            return Decision.rejected(mode, "invalid_mode");
        }
        if (requestId <= 0 || isBlank(shortDramaId) || isBlank(episodeId)) {
            return Decision.rejected(mode, "invalid_request");
        }
        // Equal ids count as stale too, so a repeated request is rejected: after id 5 is applied,
        // ids 5 and 4 fail and 6 passes.
        if (requestId <= lastRequestId) {
            return Decision.rejected(mode, "stale_request");
        }
        // Only an applied request advances the counter; every rejection leaves it unchanged.
        lastRequestId = requestId;
        return new Decision(true, mode, "applied");
    }

    void reset() {
        lastRequestId = 0;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    static final class Decision {

        final boolean ok;
        final String mode;
        final String reason;

        Decision(boolean ok, String mode, String reason) {
            this.ok = ok;
            // A null mode is stored as an empty string so readers need no null check.
            this.mode = mode == null ? "" : mode;
            this.reason = reason;
        }

        static Decision rejected(String mode, String reason) {
            return new Decision(false, mode, reason);
        }
    }
}
