/*
 * Draws itself in onDraw from a few flags and three paints. fillPaint fills the checked circle,
 * borderPaint draws the unchecked ring, and checkPaint draws the tick. Each setter stores its
 * value and invalidates, so the next draw shows the change. A click toggles checked through
 * setChecked.
 */
package com.chat.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.chat.base.ui.Theme;
import com.chat.base.utils.AndroidUtilities;

/**
 * A round check box: unchecked, an empty ring (when it has a border); checked, a filled circle
 * (when it draws its background) with a tick, or the check image set by setResId. A tap toggles it.
 */
public class CheckBox extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private boolean hasBorder = true;
    private boolean drawBackground = true;
    private Drawable checkDrawable;

    public CheckBox(Context context) {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Theme.colorAccount);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AndroidUtilities.dp(1));
        borderPaint.setColor(0xFF999999);
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeWidth(AndroidUtilities.dp(2));
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setColor(0xFFFFFFFF);
        // This click listener is the toggle, so a later setOnClickListener call replaces it.
        setOnClickListener(v -> setChecked(!checked));
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    public void setChecked(boolean checked, boolean animated) {
        this.checked = checked;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
        invalidate();
    }

    /**
     * The width is in pixels, unlike setSize. It also shrinks the circle, since onDraw subtracts
     * the border width from the radius.
     */
    public void setStrokeWidth(int width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    /** Fill colour of the checked circle and colour of its tick. */
    public void setColor(int backgroundColor, int checkColor) {
        fillPaint.setColor(backgroundColor);
        checkPaint.setColor(checkColor);
        invalidate();
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
        invalidate();
    }

    /**
     * When checked, the image covers the whole view in place of the drawn tick. The fill circle is
     * still drawn under it if drawBackground is set.
     */
    public void setResId(Context context, int resId) {
        checkDrawable = ContextCompat.getDrawable(context, resId);
        invalidate();
    }

    /** Square size in dp. */
    public void setSize(int dp) {
        // A view without layout params is left unchanged, so call this once the view has params,
        // for example after adding it to a parent.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = params.height = AndroidUtilities.dp(dp);
            setLayoutParams(params);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius leaves room for the border stroke even when no ring is drawn. A 24-pixel-wide
        // view with a 1-pixel border gives r = 12 - 1 = 11.
        float r = Math.min(cx, cy) - borderPaint.getStrokeWidth();
        if (checked) {
            // With drawBackground off, a checked box shows only the tick or the image, with no
            // circle and no ring.
            if (drawBackground) canvas.drawCircle(cx, cy, r, fillPaint);
            if (checkDrawable != null) {
                // Bounds are set on every draw, so the image follows size changes.
                checkDrawable.setBounds(0, 0, getWidth(), getHeight());
                checkDrawable.draw(canvas);
            } else {
                Path tick = new Path();
                // The tick runs from the left middle, down to just left of centre, then up to the
                // right, all scaled by r. For r = 10 its points are (cx-4.5, cy), (cx-1, cy+3.5)
                // and (cx+4.5, cy-3).
                tick.moveTo(cx - r * 0.45f, cy);
                tick.lineTo(cx - r * 0.1f, cy + r * 0.35f);
                tick.lineTo(cx + r * 0.45f, cy - r * 0.3f);
                canvas.drawPath(tick, checkPaint);
            }
        } else if (hasBorder && borderPaint.getStrokeWidth() > 0) {
            // The ring appears only while unchecked, with a border enabled and a stroke width
            // above zero, so setStrokeWidth(0) hides it.
            canvas.drawCircle(cx, cy, r, borderPaint);
        }
    }
}
