/*
 * Builds one option row for a sheet or popup: a small optional icon and a single-line,
 * end-ellipsized label, styled by a type number fixed at construction. Type 0 is an icon-plus-text
 * row aligned to the start side, type 1 a centred grey text cell, and type 2 a taller centred cell
 * in a medium typeface. onMeasure reads the same type to fix the height. Callers fill the row
 * through setTextAndIcon or setText and may mark it selected for accessibility.
 */
package com.chat.base.ui.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chat.base.R;
import com.chat.base.utils.AndroidUtilities;
import com.chat.base.utils.LayoutHelper;

public class BottomSheetCell extends FrameLayout {

    /**
     * Only onInitializeAccessibilityNodeInfo reads this field; it does not change how the cell is
     * drawn.
     */
    public boolean isSelected = false;
    public TextView textView;
    public ImageView imageView;
    /**
     * Set once in the constructor and reused by onMeasure to choose the width mode and the height.
     */
    int currentType;

    public BottomSheetCell(Context context, int type) {
        this(context, type, false);
    }

    public BottomSheetCell(Context context, int type, boolean hasFilter) {
        super(context);
        currentType = type;
        setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Tints the icon with the popup cell color; type 0 applies the same tint whatever this
        // flag is.
        if (hasFilter)
            imageView.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.popup_cell_color), PorterDuff.Mode.MULTIPLY));

        // The icon sits on the left in left-to-right layouts and on the right when
        // AndroidUtilities.isRTL is set, centred vertically.
        addView(imageView, LayoutHelper.createFrame(AndroidUtilities.dp(12), AndroidUtilities.dp(12), (AndroidUtilities.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));

        textView = new TextView(context);
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Only types 0, 1 and 2 add the label to the layout; any other type leaves the text view
        // unattached.
        if (type == 0) {
            imageView.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.popup_cell_color), PorterDuff.Mode.MULTIPLY));
            textView.setTextColor(ContextCompat.getColor(context, R.color.popupTextColor));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            addView(textView, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (AndroidUtilities.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));
        } else if (type == 1) {
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(ContextCompat.getColor(context, R.color.mainGray));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            addView(textView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else if (type == 2) {
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(ContextCompat.getColor(context, R.color.popupTextColor));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            // Margins of 16 on every side keep the centred label inset in the taller type 2 cell.
            addView(textView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 16, 16, 16, 16));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Type 0 turns any width spec into an exact one of the offered size, so an AT_MOST 360px
        // offer measures exactly 360px wide; other types keep the parent's spec. Height is always
        // exact: dp(80) for type 2 and dp(48) otherwise.
        super.onMeasure(currentType == 0 ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY) : widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(currentType == 2 ? 80 : 48), MeasureSpec.EXACTLY));
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setIconColor(int color) {
        imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    public void setGravity(int gravity) {
        textView.setGravity(gravity);
    }

    public void setTextAndIcon(CharSequence text, int resId) {
        setTextAndIcon(text, resId, null, false);
    }

    public void setTextAndIcon(CharSequence text, Drawable icon) {
        setTextAndIcon(text, 0, icon, false);
    }

    /**
     * A drawable takes precedence over resId. With neither, the icon becomes INVISIBLE and keeps
     * its space, unlike setText, which uses GONE. Showing an icon switches the scale type from
     * FIT_XY to CENTER, and bigTitle adds dp(5) of padding on the left in LTR or the right in RTL.
     */
    public void setTextAndIcon(CharSequence text, int resId, Drawable icon, boolean bigTitle) {
        textView.setText(text);
        if (resId != 0 || icon != null) {
            if (icon != null) {
                imageView.setImageDrawable(icon);
            } else {
                imageView.setImageResource(resId);
            }
            imageView.setVisibility(VISIBLE);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            if (bigTitle) {
                imageView.setPadding(AndroidUtilities.isRTL ? 0 : AndroidUtilities.dp(5), 0, AndroidUtilities.isRTL ? AndroidUtilities.dp(5) : 0, 0);
            } else {
                imageView.setPadding(0, 0, 0, 0);
            }
        } else {
            imageView.setVisibility(INVISIBLE);
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        // GONE removes the icon from layout entirely; only a later setTextAndIcon call with an
        // icon makes it visible again.
        imageView.setVisibility(GONE);
    }

    public TextView getTextView() {
        return textView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Only ever adds the selected state; when the field is false, the node keeps whatever the
        // superclass set.
        if (isSelected) {
            info.setSelected(true);
        }
    }
}
