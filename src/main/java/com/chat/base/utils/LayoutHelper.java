/*
 * Builds FrameLayout parameters from sizes and margins given in dp, converting each one through dp
 * while leaving the negative layout constants as they are.
 */
package com.chat.base.utils;

import android.widget.FrameLayout;

/** FrameLayout params from dp sizes; MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass unchanged. */
public class LayoutHelper {
    private LayoutHelper() {
    }

    private static int size(float dp) {
        // Any negative value passes unchanged: createFrame(100, -2) gives width dp(100) and height
        // WRAP_CONTENT.
        return dp < 0 ? (int) dp : AndroidUtilities.dp(dp);
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height) {
        return new FrameLayout.LayoutParams(size(width), size(height));
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(size(width), size(height), gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity,
                                                       int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size(width), size(height), gravity);
        // Margins always go through dp, with no special case for negative values.
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin),
                AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return params;
    }
}
