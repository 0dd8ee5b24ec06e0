/*
 * Paints 27 labels, A to Z and #, in equal slices of the view's height, and while a finger is down
 * colours the slice under it in the accent colour.
 */
package com.chat.base.views.sidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.chat.base.ui.Theme;
import com.chat.base.utils.AndroidUtilities;

/** The A–Z index bar beside a list; the letter under the finger is highlighted. */
public class QuickSideBarView extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted label, or −1 when none is.
     */
    private int choose = -1;

    public QuickSideBarView(Context context) {
        this(context, null);
    }

    public QuickSideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(AndroidUtilities.dp(11));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Theme.colorAccount : 0xFF666666);
            // Subtracting half of ascent plus descent moves the baseline so each label sits
            // centred in its slice.
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * i + itemHeight / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On a 540 px tall bar, y = 100 gives (int)(100/540·27) = 5, the label F; a y outside the
        // bar is clamped below.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        int action = event.getActionMasked();
        // Lifting or cancelling clears the highlight; any other action clamps the slice to 0..26.
        choose = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? -1
                : Math.max(0, Math.min(LETTERS.length - 1, index));
        invalidate();
        // Returning true claims the gesture, so move and up events keep arriving.
        return true;
    }
}
