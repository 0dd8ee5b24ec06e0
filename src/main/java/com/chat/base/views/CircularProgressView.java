/*
 * Draws a circular progress ring: a faint full ring as the track, then an arc in the accent colour
 * covering the current percentage. setProgress clamps its value to 0..100 and redraws. Both paints
 * share the same stroke width and round caps, so the arc lies exactly on the track.
 */
package com.chat.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.chat.base.ui.Theme;
import com.chat.base.utils.AndroidUtilities;

/** A ring filled clockwise from the top to the progress (0..100). */
public class CircularProgressView extends View {
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Always within 0..100, because setProgress clamps before storing.
     */
    private int progress;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both paints get identical stroke settings, so the progress arc covers the track line
        // exactly.
        for (Paint p : new Paint[]{backPaint, progPaint}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(AndroidUtilities.dp(3));
            p.setStrokeCap(Paint.Cap.ROUND);
        }
        backPaint.setColor(0x33000000);
        progPaint.setColor(Theme.colorAccount);
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped, so 150 draws a full ring and -5 an empty one.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgColor(int color) {
        progPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so insetting the oval by the stroke width keeps the
        // ring and its round caps inside the view bounds.
        float inset = progPaint.getStrokeWidth();
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(rect, 0, 360, false, backPaint);
        // -90 degrees is twelve o'clock and each percent is 3.6 degrees: 25 gives a 90-degree arc
        // ending at three o'clock.
        canvas.drawArc(rect, -90, progress * 3.6f, false, progPaint);
    }
}
