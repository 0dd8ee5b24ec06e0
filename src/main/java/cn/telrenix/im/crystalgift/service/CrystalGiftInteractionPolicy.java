/*
 * Decides what a tap on a crystal gift does. Senders, gifts exclusive to another user, and any
 * status other than claimable open the detail view; every other case shows the claim dialog, which
 * is always the exact complement. statusForClick uses a known local status first and otherwise
 * maps the finance card text. Detail refresh applies only to the processing status, and, given an
 * elapsed time, only for the first three minutes.
 */
package cn.telrenix.im.crystalgift.service;

import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;

/** Pure routing/refresh policy for crystal-gift rendering and clicking. */
public final class CrystalGiftInteractionPolicy {
    public static final long DETAIL_REFRESH_WINDOW_MS = 3 * 60_000L;

    private CrystalGiftInteractionPolicy() {}

    public static boolean shouldOpenDetail(int status, boolean isSender, boolean exclusiveToAnotherUser) {
        return isSender || exclusiveToAnotherUser || status != CrystalGiftStatus.CLAIMABLE;
    }

    public static boolean shouldShowClaimDialog(int status, boolean isSender, boolean exclusiveToAnotherUser) {
        return !shouldOpenDetail(status, isSender, exclusiveToAnotherUser);
    }

    /** Only the pending status (4) needs its detail refreshed. */
    public static boolean shouldRefreshDetail(int status) {
        return status == CrystalGiftStatus.PROCESSING;
    }

    public static boolean shouldRefreshDetail(int status, long elapsedMs) {
        return shouldRefreshDetail(status)
                && elapsedMs < DETAIL_REFRESH_WINDOW_MS;
    }

    public static int statusForClick(Integer localStatus, String financeCardStatusRaw) {
        if (localStatus != null) return localStatus;
        // A null value becomes empty, and the text is trimmed and upper-cased, so " pending " maps
        // to processing; an empty or unrecognised value falls through to claimable.
        String s = financeCardStatusRaw == null ? "" : financeCardStatusRaw.trim().toUpperCase();
        if ("PENDING".equals(s)) return CrystalGiftStatus.PROCESSING;
        if ("FAILED".equals(s)) return CrystalGiftStatus.INVALID;
        return CrystalGiftStatus.CLAIMABLE;
    }
}
