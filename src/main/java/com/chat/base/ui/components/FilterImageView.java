/*
 * Shows an image that drops to 60% opacity while pressed. When the stroke width is positive, it
 * also draws a light grey rectangular border inside the view's bounds. setStrokeWidth updates both
 * the stored width and the paint, then asks for a redraw.
 */
package com.chat.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An image that dims while pressed, with an optional border of the given width. */
public class FilterImageView extends AppCompatImageView {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int strokeWidth;

    public FilterImageView(Context context) {
        this(context, null);
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFE0E0E0);
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The alpha applies to the whole view, border included, and returns to full as soon as the
        // pressed state clears.
        setAlpha(isPressed() ? 0.6f : 1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokeWidth > 0) {
            // Insetting by half the stroke keeps the whole line inside the view: a width of 4 puts
            // the rectangle's edges at 2, so the stroke covers 0 to 4.
            float half = strokeWidth / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, strokePaint);
        }
    }
}
