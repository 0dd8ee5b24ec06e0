/*
 * Stores a per-account opt-in flag in shared preferences under a fixed prefix plus the uid. Both
 * methods act only when WKConfig has a non-empty token and the given uid is the signed-in uid.
 * isEnabled also needs the user's setting to report isZhiwangProOn, and it defaults to false.
 */
package com.chat.base.config;

import com.chat.base.entity.UserInfoEntity;

public final class ZhiwangPreference {

    private static final String PREFIX = "zhiwang_local_opt_in_v1_";

    private ZhiwangPreference() {
    }

    public static boolean isEnabled(UserInfoEntity user) {
        WKConfig config = WKConfig.getInstance();
        String uid = config.getUid();
        String token = config.getToken();
        return user != null
                && uid != null && !uid.isEmpty() && uid.equals(user.uid)
                && token != null && !token.isEmpty()
                && user.setting != null && user.setting.isZhiwangProOn()
                && WKSharedPreferencesUtil.getInstance().getBoolean(PREFIX + uid, false);
    }

    public static void recordManualChoice(String uid, boolean enabled) {
        WKConfig config = WKConfig.getInstance();
        String token = config.getToken();
        if (uid == null || uid.isEmpty() || !uid.equals(config.getUid()) || token == null || token.isEmpty()) return;
        WKSharedPreferencesUtil.getInstance().putBoolean(PREFIX + uid, enabled);
    }
}
