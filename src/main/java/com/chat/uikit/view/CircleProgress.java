/*
 * Draws one of three states, chosen by the last call to setPlay, setPause or enableLoading; each
 * setter stores its value and invalidates so onDraw repaints. Play and pause fill a circle in the
 * colour and draw a white glyph on it, while loading draws only a stroked arc. All sizes scale
 * with the shorter side, so the drawing stays round and centred in a non-square view.
 */
package com.chat.uikit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A round voice button: a play triangle, pause bars, or a download ring filling to its percentage. */
public class CircleProgress extends View {
    /**
     * Exactly one state holds at a time; PLAY is the default until a setter runs.
     */
    private static final int PLAY = 0, PAUSE = 1, LOADING = 2;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path path = new Path();
    /**
     * The fill and ring colour until setProgressColor replaces it.
     */
    private int color = 0xFF2F80ED;
    private int state = PLAY;
    private int progress;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setPlay() {
        state = PLAY;
        invalidate();
    }

    public void setPause() {
        state = PAUSE;
        invalidate();
    }

    /** Shows the download ring at progress percent (0-100). */
    public void enableLoading(int progress) {
        // progress is not clamped. 50 sweeps 180 degrees, and values of 100 or more draw the whole
        // ring. The ring stays until setPlay or setPause is called.
        state = LOADING;
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // size is the shorter side and r half of it: in a 100 by 60 view, r is 30 around the
        // centre (50, 30).
        float size = Math.min(getWidth(), getHeight()), r = size / 2f, cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        if (state == LOADING) {
            // The stroke is size/10 wide on a circle of radius 0.8 r, so it stays inside the view.
            // With r 30, the ring radius is 24 and half the 6 px stroke reaches 27.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size / 10f);
            oval.set(cx - r * 0.8f, cy - r * 0.8f, cx + r * 0.8f, cy + r * 0.8f);
            // Starts at -90 degrees, the top, and sweeps clockwise 360 * progress / 100; for
            // example, 25 gives 90 degrees. Returning here skips the filled circle and glyphs.
            canvas.drawArc(oval, -90, 360f * progress / 100f, false, paint);
            return;
        }
        canvas.drawCircle(cx, cy, r, paint);
        // The glyph is painted white over the filled circle.
        paint.setColor(0xFFFFFFFF);
        if (state == PAUSE) {
            // Two bars, each 0.25 r wide and 0.8 r tall, with a 0.2 r gap around the centre.
            canvas.drawRect(cx - r * 0.35f, cy - r * 0.4f, cx - r * 0.1f, cy + r * 0.4f, paint);
            canvas.drawRect(cx + r * 0.1f, cy - r * 0.4f, cx + r * 0.35f, cy + r * 0.4f, paint);
        } else {
            // The path field is reused on every frame, so it is reset before the triangle is
            // built.
            path.reset();
            // The two left corners sit at -0.25 r and the tip at +0.45 r, so the triangle points
            // right.
            path.moveTo(cx - r * 0.25f, cy - r * 0.4f);
            path.lineTo(cx + r * 0.45f, cy);
            path.lineTo(cx - r * 0.25f, cy + r * 0.4f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
