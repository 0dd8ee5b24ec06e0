/*
 * Draws a 270° arc in the accent colour whose start angle follows the uptime clock. It keeps
 * requesting frames while visible, so it spins without any timer or animator.
 */
package com.chat.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.chat.base.ui.Theme;
import com.chat.base.utils.AndroidUtilities;

/** A spinning arc that turns while shown. */
public class RadialProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RadialProgressView(Context context) {
        this(context, null);
    }

    public RadialProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AndroidUtilities.dp(2));
        paint.setColor(Theme.colorAccount);
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by a full stroke width leaves room for the rounded caps as well as the half
        // stroke that lies outside the rect.
        float inset = paint.getStrokeWidth();
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // One full turn per second: 250 ms past the second puts the arc's start at 90°.
        float start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000f;
        canvas.drawArc(rect, start, 270, false, paint);
        // Frames stop once the view is no longer shown, until something draws it again.
        if (isShown()) postInvalidateOnAnimation();
    }
}
