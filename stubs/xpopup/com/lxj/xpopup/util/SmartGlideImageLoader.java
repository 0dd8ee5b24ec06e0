// Stand-in for the unserved XPopup library (com.lxj.xpopup): only the members this project calls.
package com.lxj.xpopup.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lxj.xpopup.core.ImageViewerPopupView;
import com.lxj.xpopup.interfaces.XPopupImageLoader;
import com.lxj.xpopup.photoview.PhotoView;

/** Loads each page with Glide into a PhotoView; a tap closes the viewer, a long press is reported. */
public class SmartGlideImageLoader implements XPopupImageLoader {
    @Override
    public View loadImage(int position, Object uri, ImageViewerPopupView popupView, PhotoView snapshot, ProgressBar progressBar) {
        // This stub never reads the snapshot argument, whereas XPopup's own loader can show the
        // snapshot's drawable on the page while the full image loads.
        PhotoView image = new PhotoView(popupView.getContext());
        image.setOnClickListener(v -> popupView.dismiss());
        image.setOnLongClickListener(v -> {
            if (popupView.longPressListener != null) popupView.longPressListener.onLongPressed(popupView, position);
            return true;
        });
        Glide.with(image).load(uri).into(new CustomViewTarget<PhotoView, Drawable>(image) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                progressBar.setVisibility(View.GONE);
                image.setImageDrawable(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                progressBar.setVisibility(View.GONE);
                image.setImageDrawable(errorDrawable);
            }

            @Override
            protected void onResourceCleared(@Nullable Drawable placeholder) {
                image.setImageDrawable(placeholder);
            }
        });
        return image;
    }
}
