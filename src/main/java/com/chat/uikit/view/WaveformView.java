/*
 * Draws one bar per byte of the waveform, spread evenly across the width and centred vertically.
 * Bars before the progress point are coloured darker. setWaveform and setProgress each store their
 * value and invalidate.
 */
package com.chat.uikit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A voice clip's waveform as bars (one per sample byte); the part already played is drawn darker. */
public class WaveformView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] waveform;
    private float progress;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWaveform(byte[] waveform) {
        this.waveform = waveform;
        invalidate();
    }

    /** The played share of the clip, 0 to 1. */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before setWaveform, for an empty array, or before layout gives a width.
        if (waveform == null || waveform.length == 0 || getWidth() == 0) return;
        float step = (float) getWidth() / waveform.length, height = getHeight();
        for (int i = 0; i < waveform.length; i++) {
            // Bar i counts as played when i / length is below progress: with 40 bars and progress
            // 0.5, bars 0 to 19 are dark.
            paint.setColor((float) i / waveform.length < progress ? 0xFF2F80ED : 0xFFB0C4DE);
            // Each byte is read unsigned (0 to 255) and scaled to the height, with a 2 px floor so
            // silent samples stay visible. With a height of 40, byte 128 gives about 20 px.
            float bar = Math.max(2f, height * (waveform[i] & 0xFF) / 255f);
            // Each bar covers 60% of its slot, and the remaining 40% is the gap before the next
            // bar.
            canvas.drawRect(i * step, (height - bar) / 2f, i * step + step * 0.6f, (height + bar) / 2f, paint);
        }
    }
}
