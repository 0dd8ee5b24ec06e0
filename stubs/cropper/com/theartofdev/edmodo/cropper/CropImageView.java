// Stand-in for the unserved image cropper (com.theartofdev.edmodo.cropper): only the members this project calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows an image and crops it: the crop window is the largest centred rectangle of the set aspect
 * ratio (the whole image when none is set).
 */
public class CropImageView extends AppCompatImageView {
    private Bitmap bitmap;
    private int aspectRatioX;
    private int aspectRatioY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    /** The crop window in image pixels; null without an image. */
    public Rect getCropRect() {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (aspectRatioX <= 0 || aspectRatioY <= 0) return new Rect(0, 0, w, h);
        int cropW = w, cropH = (int) ((long) w * aspectRatioY / aspectRatioX);
        if (cropH > h) {
            cropH = h;
            cropW = (int) ((long) h * aspectRatioX / aspectRatioY);
        }
        int left = (w - cropW) / 2, top = (h - cropH) / 2;
        return new Rect(left, top, left + cropW, top + cropH);
    }

    /** The image inside the crop window; null without an image. */
    public Bitmap getCroppedImage() {
        Rect rect = getCropRect();
        if (rect == null) return null;
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }
}
