package com.chat.base.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/** The app's accent colour and small helpers that colour views with it. */
public class Theme {
    /** The accent colour (blue), as a colour value. */
    public static int colorAccount = 0xFF2F6BFF;

    private Theme() {
    }

    /** "dark" when the device is in night mode, else "light". */
    public static String getTheme() {
        int mode = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
    }

    public static void setColorFilter(Context context, ImageView imageView, int colorRes) {
        imageView.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
    }

    /** A light grey veil for pressed views. */
    public static int getPressedColor() {
        return 0x1F000000;
    }

    /** Transparent, and the given colour while pressed. */
    public static Drawable createSelectorDrawable(int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[0], new ColorDrawable(0));
        return drawable;
    }

    public static void setPressedBackground(View view) {
        view.setBackground(createSelectorDrawable(getPressedColor()));
    }
}
