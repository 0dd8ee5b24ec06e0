package com.chat.base.utils;

import android.util.Log;

/** Log lines under the app's tag, or under the tag the caller gives. */
public class WKLogUtils {
    private static final String TAG = "WKLog";

    private WKLogUtils() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
