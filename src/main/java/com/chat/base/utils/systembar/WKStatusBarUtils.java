package com.chat.base.utils.systembar;

import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class WKStatusBarUtils {
    private WKStatusBarUtils() {
    }

    /** Content is drawn under a transparent status bar. */
    public static void transparentStatusBar(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /** The colour with the given alpha (0 opaque .. 255 clear). */
    public static void setStatusBarColor(Window window, int color, int alpha) {
        int a = 255 - Math.max(0, Math.min(255, alpha));
        window.setStatusBarColor(Color.argb(a, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /** Light status bar icons, for dark backgrounds. */
    public static void setLightMode(Window window) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(false);
    }
}
