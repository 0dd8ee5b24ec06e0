// Stand-in for the player SDK's licence check (AlivcLicense; the SDK is not served here). It keeps
// the configured key and file, but there is no licence service behind it: checkLicense always
// answers invalid, so the app's licence gate stays closed.
package com.aliyun.common;

import android.content.Context;

public final class AlivcLicense {
    private static volatile boolean configured;

    private AlivcLicense() { }

    public abstract static class LicenseCallback {
        public void onConfigResult(boolean success, String message) { }

        public void onCheckResult(boolean valid, String message) { }
    }

    public static void configLicense(Context context, String key, String file, LicenseCallback callback) {
        configured = key != null && !key.isEmpty() && file != null && !file.isEmpty();
        callback.onConfigResult(configured, configured ? "configured" : "missing key or file");
    }

    public static void checkLicense(LicenseCallback callback) {
        callback.onCheckResult(false, configured ? "licence not verifiable" : "licence not configured");
    }
}
