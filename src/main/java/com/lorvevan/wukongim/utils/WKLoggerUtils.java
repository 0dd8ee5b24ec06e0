/*
 * Sends debug and error lines to Android's Log under one fixed tag, through a single shared
 * instance returned by getInstance.
 */
package com.lorvevan.wukongim.utils;

import android.util.Log;

public final class WKLoggerUtils {
    private static final String TAG = "WKIM";
    private static final WKLoggerUtils INSTANCE = new WKLoggerUtils();

    private WKLoggerUtils() {
    }

    public static WKLoggerUtils getInstance() {
        return INSTANCE;
    }

    public void d(String msg) {
        Log.d(TAG, msg);
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }
}
