/*
 * Gives a frosted-glass effect by redrawing the blurred area of the window behind the view on
 * every frame. Before each draw, a pre-draw listener captures the whole root view at a quarter of
 * the size into a buffer, shifted so that only the area under this view falls inside. BlurImpl
 * then blurs it into a second bitmap, which onDraw scales back up. The capturing flag makes the
 * view draw nothing while it is being copied. Attaching registers the listener. Detaching removes
 * it and releases the blur engine and bitmaps, so the next capture prepares them again.
 */
package com.chat.base.views.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.chat.base.views.blurview.impl.AndroidStockBlurImpl;
import com.chat.base.views.blurview.impl.BlurImpl;

/**
 * Shows a blurred copy of the window content behind it: before each frame the window is drawn,
 * scaled down, into a buffer, which the blur engine blurs.
 */
public class ShapeBlurView extends View {
    /**
     * Both buffers are a quarter of the view's size in each direction, so a 400x200 view is
     * blurred at 100x50, which makes the blur cheaper.
     */
    private static final float DOWNSAMPLE = 4f;
    private static final float RADIUS = 10f;
    private final BlurImpl blurImpl = new AndroidStockBlurImpl();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final Rect dst = new Rect();
    /**
     * Holds the scaled capture. blurredBitmap receives the blur result, and both always share one
     * size.
     */
    private Bitmap bitmapToBlur;
    private Bitmap blurredBitmap;
    private boolean capturing;
    /**
     * False until blurImpl.prepare succeeds for the current buffer size. While false, nothing is
     * captured or drawn.
     */
    private boolean prepared;

    /**
     * Returning true lets the pending frame go ahead. Views that are hidden or not yet laid out
     * are not captured.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        if (isShown() && getWidth() > 0 && getHeight() > 0) capture();
        return true;
    };

    public ShapeBlurView(Context context) {
        this(context, null);
    }

    public ShapeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void capture() {
        View root = getRootView();
        // Math.max(1, ...) keeps a bitmap size of at least 1, so a view under 4 pixels wide or
        // high still gets a valid buffer.
        int w = Math.max(1, (int) (getWidth() / DOWNSAMPLE)), h = Math.max(1, (int) (getHeight() / DOWNSAMPLE));
        // Buffers are reallocated and the engine is prepared again only when the size changes.
        // After detach, the nulled bitmap forces this path.
        if (bitmapToBlur == null || bitmapToBlur.getWidth() != w || bitmapToBlur.getHeight() != h) {
            bitmapToBlur = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            blurredBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            prepared = blurImpl.prepare(getContext(), bitmapToBlur, RADIUS);
        }
        if (!prepared) return;
        int[] rootLoc = new int[2], loc = new int[2];
        root.getLocationOnScreen(rootLoc);
        getLocationOnScreen(loc);
        // Clearing stops pixels from the previous frame from showing wherever this frame draws
        // nothing.
        bitmapToBlur.eraseColor(0);
        Canvas canvas = new Canvas(bitmapToBlur);
        canvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
        // The translation is applied in window units before scaling. For a view at y=200 with the
        // root at y=0, it shifts by -200, so window row 200 lands on buffer row 0.
        canvas.translate(rootLoc[0] - loc[0], rootLoc[1] - loc[1]);
        capturing = true;
        try {
            // Drawing the root draws the whole hierarchy, this view included, and that is why the
            // flag is set around it.
            root.draw(canvas);
        } finally {
            // The finally block clears the flag even if drawing throws, otherwise the view would
            // stay blank.
            capturing = false;
        }
        blurImpl.blur(bitmapToBlur, blurredBitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        // While the window is being copied this view draws nothing, so it never blurs itself.
        if (!capturing) super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurredBitmap != null && prepared) {
            // The small blurred bitmap is stretched to the full view. The paint's filter flag
            // smooths the upscale.
            src.set(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight());
            dst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(blurredBitmap, src, dst, paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before release, so no capture can run on a released engine.
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        blurImpl.release();
        bitmapToBlur = null;
        blurredBitmap = null;
        prepared = false;
        super.onDetachedFromWindow();
    }
}
