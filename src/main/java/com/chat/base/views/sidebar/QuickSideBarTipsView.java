/*
 * A text view styled as a filled circle in the accent colour, with large white centred text, for
 * showing one letter; it has no logic beyond its look.
 */
package com.chat.base.views.sidebar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.chat.base.ui.Theme;

/** The round bubble that shows the index letter being touched. */
public class QuickSideBarTipsView extends AppCompatTextView {
    public QuickSideBarTipsView(Context context) {
        this(context, null);
    }

    public QuickSideBarTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        // The oval fills the view's bounds, so the bubble is round only when the view is given
        // equal width and height.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Theme.colorAccount);
        setBackground(bg);
    }
}
