package com.chat.base.views.blurview.impl;

import android.content.Context;
import android.graphics.Bitmap;

/** A blur engine: prepared for a buffer of one size and radius, then blurs bitmaps of that size. */
public interface BlurImpl {
    boolean prepare(Context context, Bitmap buffer, float radius);

    void release();

    void blur(Bitmap input, Bitmap output);
}
