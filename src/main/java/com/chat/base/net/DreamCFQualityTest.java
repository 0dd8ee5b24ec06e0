/*
 * Gates a feature on the installed versionCode: available() is true only for two specific codes.
 * enabled() also needs a stored flag, kept in a preferences file whose name includes the code, so
 * each build reads only its own flag.
 */
package com.chat.base.net;

import android.content.Context;

/** 只以用户实际运行 APK 的版本号为依据 */
public final class DreamCFQualityTest {
    private static int build(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            // -1 matches neither accepted code, so lookup failure leaves the feature off.
            return -1;
        }
    }

    public static boolean available(Context context) {
        int code = build(context);
        return code == 263 || code == 264;
    }

    public static boolean enabled(Context context) {
        return available(context)
                && context.getSharedPreferences("dream_cf_quality" + build(context), Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
    }
}
