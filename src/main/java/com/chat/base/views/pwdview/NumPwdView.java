/*
 * Draws six empty outlined squares in a row, centred in the view, as the boxes of a numeric
 * password; it keeps no input of its own and paints only outlines.
 */
package com.chat.base.views.pwdview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.chat.base.utils.AndroidUtilities;

/** Six boxes for a numeric password. */
public class NumPwdView extends View {
    private static final int COUNT = 6;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumPwdView(Context context) {
        this(context, null);
    }

    public NumPwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(AndroidUtilities.dp(1));
        boxPaint.setColor(0xFF999999);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = AndroidUtilities.dp(8);
        // Each box gets the smaller of the height and the width left after the five gaps; with
        // width 400 and a gap of 8 px: (400 − 40)/6 = 60, and a height of 50 caps it at 50.
        float size = Math.min(getHeight(), (getWidth() - gap * (COUNT - 1)) / COUNT);
        // The leftover space is split evenly on both sides; in that example left = (400 − 300 −
        // 40)/2 = 30.
        float left = (getWidth() - size * COUNT - gap * (COUNT - 1)) / 2f, top = (getHeight() - size) / 2f;
        for (int i = 0; i < COUNT; i++) {
            float x = left + i * (size + gap);
            canvas.drawRect(x, top, x + size, top + size, boxPaint);
        }
    }
}
