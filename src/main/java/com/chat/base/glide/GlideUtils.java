/*
 * Each show method gets its RequestManager from glide(), which refuses a null context and an
 * activity that is finishing or destroyed, and passes its address through model(), which turns
 * API-server address strings into header-carrying models that MediaCdnGlideModule's fetcher reads.
 * The show methods differ only in the Glide options and transforms they apply. chooseIMG takes a
 * separate route, through MediaPermissionHelper and SystemPhotoPickerFragment, and reports back to
 * an ISelectBack.
 */
package com.chat.base.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.chat.base.R;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.utils.AndroidUtilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Image loading with Glide, and picking images or videos from the phone. */
public class GlideUtils {
    private GlideUtils() {
    }

    /**
     * Class initialisation runs once, on first use, so every getInstance call returns the same
     * GlideUtils without locking.
     */
    private static class Holder {
        private static final GlideUtils INSTANCE = new GlideUtils();
    }

    public static GlideUtils getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * chooseIMG reports each call through exactly one of onBack or onCancel; onImportError has an
     * empty default so callers only override it if they care.
     */
    public interface ISelectBack {
        void onBack(List<ChooseResult> paths);

        void onCancel();

        /** A chosen item that could not be read in. */
        default void onImportError(String requestId, String message) {
        }
    }

    /**
     * model may be any type Glide loads; only a String is given session headers, and only when it
     * points at the API server.
     */
    public void showImg(Context context, Object model, ImageView imageView) {
        RequestManager glide = glide(context);
        if (glide == null) return;
        glide.load(model(model)).placeholder(R.drawable.baseui_image_placeholder)
                .error(R.drawable.baseui_image_placeholder).into(imageView);
    }

    /** With rounded corners of radiusDp. */
    public void showImg(Context context, String url, ImageView imageView, int radiusDp) {
        RequestManager glide = glide(context);
        if (glide == null) return;
        // RoundedCorners rejects a radius of 0, so Math.max keeps it at least 1 px, for example
        // when radiusDp is 0.
        glide.load(model(url)).transform(new CenterCrop(), new RoundedCorners(Math.max(1, AndroidUtilities.dp(radiusDp))))
                .placeholder(R.drawable.baseui_image_placeholder).error(R.drawable.baseui_image_placeholder).into(imageView);
    }

    /** Cropped to width x height px, with rounded corners of radiusDp. */
    public void showImgCrop(Context context, String url, ImageView imageView, int width, int height, int radiusDp) {
        RequestManager glide = glide(context);
        if (glide == null) return;
        // override makes Glide decode at exactly width x height before CenterCrop and the
        // rounding, so the corner radius is measured on the final size.
        glide.load(model(url)).override(width, height)
                .transform(new CenterCrop(), new RoundedCorners(Math.max(1, AndroidUtilities.dp(radiusDp))))
                .placeholder(R.drawable.baseui_image_placeholder).error(R.drawable.baseui_image_placeholder).into(imageView);
    }

    /** A round avatar; an empty address shows the default avatar. cacheKey versions the address. */
    public void showAvatarImg(Context context, String url, String cacheKey, ImageView imageView) {
        RequestManager glide = glide(context);
        if (glide == null) return;
        // clear cancels any load still pending on this view, so an older avatar request cannot
        // land on top of the default avatar set below.
        if (TextUtils.isEmpty(url)) {
            glide.clear(imageView);
            imageView.setImageResource(R.drawable.baseui_default_avatar);
            return;
        }
        // The versioned address still goes through model(), so an avatar on the API server is
        // fetched with the session's headers.
        glide.load(model(AvatarUrlVersion.withVersion(url, cacheKey))).circleCrop()
                .placeholder(R.drawable.baseui_default_avatar).error(R.drawable.baseui_default_avatar).into(imageView);
    }

    /** Decoded as a still bitmap (a GIF shows its first frame). */
    public void showImgAsBitmap(Context context, String url, ImageView imageView) {
        RequestManager glide = glide(context);
        if (glide == null) return;
        glide.asBitmap().load(model(url)).placeholder(R.drawable.baseui_image_placeholder)
                .error(R.drawable.baseui_image_placeholder).into(imageView);
    }

    /** Blurred: shrunk by sampling, then a box blur of the given radius, then stretched back by the view. */
    public void showBlurImg(Context context, String url, ImageView imageView, int radius, int sampling) {
        RequestManager glide = glide(context);
        if (glide == null) return;
        // The Blur instance's equals, hashCode and disk key hold radius and sampling, so two blurs
        // of one address with different settings are cached apart.
        glide.load(model(url)).transform(new Blur(radius, sampling)).into(imageView);
    }

    public void showGif(Context context, String url, ImageView imageView, RequestListener<GifDrawable> listener) {
        RequestManager glide = glide(context);
        if (glide == null) return;
        // The listener sees this GIF load succeed or fail; unlike the other loaders, no error
        // drawable is set here.
        glide.asGif().load(model(url)).listener(listener).placeholder(R.drawable.baseui_image_placeholder).into(imageView);
    }

    /**
     * Asks for the media permissions, then opens the system picker for up to maxSelectNum items of
     * the given kind; the picked items are copied into the app's cache. Cropping and compression are
     * the callers' own steps after this (isCrop, isCompress are not applied here).
     */
    public void chooseIMG(Activity activity, int maxSelectNum, boolean isCrop, ChooseMimeType mimeType,
                          boolean isCompress, ISelectBack back) {
        // SystemPhotoPickerFragment needs a FragmentActivity to host it; any other activity ends
        // the call with onCancel, so the caller still gets an answer.
        if (!(activity instanceof FragmentActivity)) {
            back.onCancel();
            return;
        }
        // The picker opens only from the callback handed to MediaPermissionHelper.request, so it
        // never launches before the permission step has run.
        MediaPermissionHelper.request(activity, mimeType, () ->
                SystemPhotoPickerFragment.launch((FragmentActivity) activity, maxSelectNum, mimeType,
                        new SystemPhotoPickerFragment.Callback() {
                            @Override
                            public void onResult(List<ChooseResult> results) {
                                // The results pass through unchanged: no cropping or compression
                                // is applied, whatever isCrop and isCompress say.
                                back.onBack(results);
                            }

                            @Override
                            public void onCancel() {
                                back.onCancel();
                            }
                        }));
    }

    /**
     * Glide.with throws for a destroyed activity, so a null here makes each show method return
     * quietly instead; a finishing activity is skipped as well.
     */
    private static RequestManager glide(Context context) {
        if (context == null) return null;
        if (context instanceof Activity && (((Activity) context).isDestroyed() || ((Activity) context).isFinishing())) {
            return null;
        }
        return Glide.with(context);
    }

    /** Addresses on the API server carry the session's token and uid, as its other requests do. */
    private static Object model(Object model) {
        // Resource ids, files, URIs and other non-string models pass straight through.
        if (!(model instanceof String)) return model;
        String url = (String) model;
        String base = WKApiConfig.baseUrl;
        // Only a non-empty address that begins with the configured baseUrl gets headers; a
        // relative address or a third-party image address is loaded as a plain string.
        if (url.isEmpty() || base == null || !url.startsWith(base)) return url;
        Map<String, String> headers = new HashMap<>();
        // A missing token or uid is sent as an empty header value rather than null.
        headers.put("token", WKConfig.getInstance().getToken() == null ? "" : WKConfig.getInstance().getToken());
        headers.put("uid", WKConfig.getInstance().getUid() == null ? "" : WKConfig.getInstance().getUid());
        // MediaCdnGlideModule's fetcher copies every header of the GlideUrl it is given onto its
        // HTTP request.
        return new CustomHeadersGlideUrl(url, headers);
    }

    /**
     * Glide's memory cache tells transformations apart by equals and hashCode, and its disk cache
     * by updateDiskCacheKey, so all three are built from radius and sampling.
     */
    private static final class Blur extends BitmapTransformation {
        private final int radius;
        private final int sampling;

        Blur(int radius, int sampling) {
            // Both are clamped to at least 1: sampling divides the bitmap size and radius sets the
            // averaging window.
            this.radius = Math.max(1, radius);
            this.sampling = Math.max(1, sampling);
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // A 1080x720 image with sampling 4 becomes 270x180; Math.max keeps a tiny image at 1
            // px at least, since a scaled bitmap cannot have a zero size.
            int w = Math.max(1, toTransform.getWidth() / sampling), h = Math.max(1, toTransform.getHeight() / sampling);
            // The copy is mutable and 32-bit ARGB, which setPixels needs and which the channel
            // shifts in boxBlur assume; outWidth and outHeight are not used, and the small result
            // is stretched back by the view.
            Bitmap small = Bitmap.createScaledBitmap(toTransform, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
            int[] pixels = new int[w * h];
            small.getPixels(pixels, 0, w, 0, 0, w, h);
            // A radius wider than the bitmap adds nothing, so it is capped at the larger side;
            // radius 25 on a 20x10 bitmap becomes 20.
            int r = Math.min(radius, Math.max(w, h));
            // A horizontal pass followed by a vertical one averages over a square window, as one
            // 2D box blur would.
            boxBlur(pixels, w, h, r, true);
            boxBlur(pixels, w, h, r, false);
            small.setPixels(pixels, 0, w, 0, 0, w, h);
            return small;
        }

        /** One pass of a moving-average blur along rows (horizontal) or columns. */
        private static void boxBlur(int[] px, int w, int h, int r, boolean horizontal) {
            // For rows, each of the h lines holds w pixels; for columns, each of the w lines holds
            // h pixels.
            int lines = horizontal ? h : w, len = horizontal ? w : h;
            // Averages go into this buffer and are copied back only after the whole line is done;
            // writing into px directly would feed already-blurred values into the windows of the
            // following pixels.
            int[] out = new int[len];
            for (int line = 0; line < lines; line++) {
                for (int i = 0; i < len; i++) {
                    int a = 0, red = 0, g = 0, b = 0, n = 0;
                    // The window is clipped at the edges, so n shrinks there: with r = 2 at i = 0
                    // it covers k = 0 to 2 and n = 3.
                    for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                        int c = px[horizontal ? line * w + k : k * w + line];
                        // The unsigned shift reads alpha as 0 to 255, where a signed shift would
                        // sign-extend an opaque pixel to a negative value.
                        a += c >>> 24;
                        red += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                    // Integer division truncates each channel mean, for example 760 / 3 gives 253.
                    out[i] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
                }
                for (int i = 0; i < len; i++) px[horizontal ? line * w + i : i * w + line] = out[i];
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality by radius and sampling lets Glide reuse a cached result made by another
            // Blur with the same settings.
            return o instanceof Blur && ((Blur) o).radius == radius && ((Blur) o).sampling == sampling;
        }

        @Override
        public int hashCode() {
            return 31 * radius + sampling;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // The key is built from radius and sampling so that disk-cached results of different
            // blur settings do not collide.
            messageDigest.update(("blur" + radius + "_" + sampling).getBytes(StandardCharsets.UTF_8));
        }
    }
}
