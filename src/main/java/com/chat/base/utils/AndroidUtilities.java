/*
 * Static helpers for converting dp to pixels, reading the screen width, running code on the main
 * thread and caching fonts loaded from assets.
 */
package com.chat.base.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.chat.base.WKBaseApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Screen sizes, dp conversion and the main thread. */
public class AndroidUtilities {
    /** Whether the device language is written right to left. */
    public static boolean isRTL = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    private AndroidUtilities() {
    }

    public static int dp(float value) {
        if (value == 0) return 0;
        // Uses the system density and rounds up, so any positive size gives at least one pixel; at
        // density 2.625, dp(2) is ceil(5.25) = 6.
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
    }

    public static int dp2px(Context context, float value) {
        // Rounds to nearest with the context's density instead, so results can differ from dp: at
        // density 2.625, 2 dp gives (int) 5.75 = 5.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, int value) {
        return dp2px(context, (float) value);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static void runOnUIThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this returns; on any other thread
        // it is queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else MAIN.post(runnable);
    }

    /** A font from the app's assets, loaded once; the default font when the asset is missing. */
    public static Typeface getTypeface(String assetPath) {
        synchronized (TYPEFACES) {
            Typeface typeface = TYPEFACES.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(WKBaseApplication.getInstance().getContext().getAssets(), assetPath);
                } catch (RuntimeException e) {
                    WKLogUtils.e("Could not get typeface '" + assetPath + "': " + e.getMessage());
                    typeface = Typeface.DEFAULT;
                }
                // The fallback is cached too, so a missing asset is tried and logged only once per
                // path.
                TYPEFACES.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
