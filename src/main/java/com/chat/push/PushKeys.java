/*
 * Loads vendor push credentials from the app's manifest meta-data into static fields that the push
 * registration code reads. load first blanks every field, then fills them only when meta-data
 * exists and its package marker equals the running package name. Otherwise every field stays
 * empty, and callers such as HonorPushRegistration treat an empty ID as push being unavailable.
 * load must run before any vendor registration reads these fields.
 */
package com.chat.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class PushKeys {

    public static String xiaoMiAppID = "";
    public static String xiaoMiAppKey = "";
    public static String huaweiAPPID = "";
    public static String honorAppID = "";
    public static String oppoAppKey = "";
    public static String oppoAppSecret = "";
    public static String vivoAppID = "";
    public static String vivoAppKey = "";

    private PushKeys() {
    }

    public static void load(Context context) {
        // Resets every field first so that values from an earlier load cannot survive a failed or
        // rejected lookup.
        xiaoMiAppID = xiaoMiAppKey = huaweiAPPID = honorAppID = "";
        oppoAppKey = oppoAppSecret = vivoAppID = vivoAppKey = "";
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Only trust keys declared for this package
            if (meta == null || !context.getPackageName().equals(meta.getString("zh.push.package"))) {
                return;
            }
            honorAppID = value(meta, "com.hihonor.push.app_id");
            huaweiAPPID = value(meta, "zh.push.huawei.appId");
            xiaoMiAppID = value(meta, "zh.push.xiaomi.appId");
            xiaoMiAppKey = value(meta, "zh.push.xiaomi.appKey");
            oppoAppKey = value(meta, "zh.push.oppo.appKey");
            oppoAppSecret = value(meta, "zh.push.oppo.appSecret");
            vivoAppID = value(meta, "zh.push.vivo.appId");
            vivoAppKey = value(meta, "zh.push.vivo.appKey");
        } catch (PackageManager.NameNotFoundException ignore) {
        }
    }

    // Strips a leading "value=" prefix used to keep numeric meta-data as strings
    private static String value(Bundle meta, String key) {
        // Bundle.get may return a non-string, such as an Integer, so toString is used. For
        // example, "value=100" becomes "100", and a missing key gives "".
        Object value = meta.get(key);
        return value == null ? "" : value.toString().replaceFirst("^value=", "");
    }
}
