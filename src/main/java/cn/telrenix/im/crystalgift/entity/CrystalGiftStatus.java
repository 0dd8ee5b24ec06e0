package cn.telrenix.im.crystalgift.entity;

/** Client-side recipient status values. */
public final class CrystalGiftStatus {
    public static final int CLAIMABLE = 1;
    public static final int CLAIMED = 2;
    public static final int FINISHED = 3;
    public static final int PROCESSING = 4;
    public static final int INVALID = 5;

    private CrystalGiftStatus() {
    }

    /**
     * Uses the personal status carried by schema v2 and later when it is in range,
     * otherwise falls back to the envelope-based interpretation.
     */
    public static int resolvePersonal(int schemaVersion, Integer personalStatus, String envelopeStatus,
                                      boolean claimed, boolean hasRemaining, boolean expired) {
        // A schema below 2, a missing status, or a status outside 1..5 (e.g. 0 or 6) falls through
        // to the envelope rules.
        if (schemaVersion >= 2 && personalStatus != null && personalStatus >= CLAIMABLE && personalStatus <= INVALID) {
            // A claimed status without a local claim is shown as finished.
            return personalStatus == CLAIMED && !claimed ? FINISHED : personalStatus;
        }
        return resolve(envelopeStatus, claimed, hasRemaining, expired);
    }

    /**
     * Resolve the recipient's personal state. Only an active or sent envelope with remaining
     * quantity that has not expired is claimable.
     */
    public static int resolve(String envelopeStatus, boolean claimed, boolean hasRemaining, boolean expired) {
        // A local claim outranks every envelope status, including PENDING and FAILED.
        if (claimed) return CLAIMED;
        // Matching ignores case and surrounding spaces, so " sent " counts as SENT.
        final String normalizedStatus = envelopeStatus == null ? "" : envelopeStatus.trim().toUpperCase();
        if ("PENDING".equals(normalizedStatus)) return PROCESSING;
        if ("FAILED".equals(normalizedStatus)) return INVALID;
        if (("ACTIVE".equals(normalizedStatus) || "SENT".equals(normalizedStatus)) && hasRemaining && !expired) {
            return CLAIMABLE;
        }
        // Unknown or empty statuses and expired or used-up envelopes all end here.
        return FINISHED;
    }

    public static String name(int status) {
        switch (status) {
            case CLAIMABLE: return "待领取";
            case CLAIMED: return "已领取";
            case PROCESSING: return "处理中";
            case INVALID: return "已失效";
            // Unknown codes share the finished label.
            case FINISHED:
            default: return "已结束";
        }
    }

    public static boolean needsRefresh(int status) {
        // Only claimable and processing gifts can still change.
        return status == CLAIMABLE || status == PROCESSING;
    }
}
