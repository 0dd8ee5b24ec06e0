/*
 * Frame that holds one animated sticker: setData creates an RLottieImageView sized width by width,
 * adds it as a child and has StickerManager load the given category and path into it.
 * playAnimation and getImageView use that view, so setData must run first.
 */
package com.chat.uikit.chat.sticker.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.chat.uikit.chat.sticker.StickerManager;

import org.telegram.ui.Components.RLottieImageView;

public class StickerView extends FrameLayout {
    private int mWidth;
    private int mHeight;
    private Context context;
    RLottieImageView rLottieImageView;

    public StickerView(Context context) {
        super(context);
        initView(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    private void initView(Context context) {
        this.context = context;
    }

    public void playAnimation() {
        rLottieImageView.playAnimation();
    }

    public RLottieImageView getImageView() {
        return rLottieImageView;
    }

    public void setData(String category, String path, int width) {

        // Each call adds another child and replaces the reference.
        rLottieImageView = new RLottieImageView(context);

        rLottieImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(rLottieImageView, width, width);

        StickerManager.getInstance().bindLottie(getContext(), rLottieImageView, category, path, width);
    }

}
