/*
 * Holds a user's asset balances and looks up the available amount for one asset type.
 */
package com.chat.uikit.enity;

import java.util.List;

public class DreamAssetBalances {
    /** Dream 平台用户 id */
    public long dreamUserId;

    /** IM uid */
    public String imUserId;

    /** 余额明细 */
    public List<DreamAssetBalance> balances;

    /**
     * Returns the available amount of the first balance whose assetType equals the argument
     * exactly (case-sensitive), skipping null entries. It returns null when the list or argument
     * is null or nothing matches. Example: one balance with type "X" and available "1.5" gives
     * "1.5" for "X" and null for "x".
     */
    public String available(String assetType) {
        if (balances == null || assetType == null) return null;
        for (DreamAssetBalance b : balances) {
            if (b == null) continue;
            if (assetType.equals(b.assetType)) {
                return b.available;
            }
        }
        return null;
    }

    public static class DreamAssetBalance {
        public String assetType;
        public String assetTypeLabel;
        public String available;
        public String frozen;
        public String processing;
    }
}
