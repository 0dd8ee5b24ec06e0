/*
 * A lazily created singleton that builds Glide request options; each normalRequestOption call
 * returns a fresh RequestOptions, so a caller may chain more settings onto it without changing
 * anyone else's.
 */
package com.chat.base.glide;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestOptions {
    private GlideRequestOptions() {
    }

    /**
     * The JVM initialises this class once, on the first getInstance call, so every caller gets the
     * same instance without locking.
     */
    private static class Holder {
        private static final GlideRequestOptions INSTANCE = new GlideRequestOptions();
    }

    public static GlideRequestOptions getInstance() {
        return Holder.INSTANCE;
    }

    /** Decoded at the given size, cached on disk in both original and resized form. */
    public RequestOptions normalRequestOption(int width, int height) {
        return new RequestOptions().override(width, height).diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(com.chat.base.R.drawable.baseui_image_placeholder)
                .error(com.chat.base.R.drawable.baseui_image_placeholder);
    }
}
