/*
 * Loads an image into an ImageView with Glide, adding a 20 s watchdog, one automatic retry and a
 * manual retry label, and reports each stage as a diagnostics event. bind creates a Binding, tags
 * the view with it and starts generation 1. A later bind on the same view replaces the tag, so
 * every callback of the older binding fails active() and stops. CustomerLoadState decides by
 * generation which callbacks still count.
 */
package com.chat.base.customer;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chat.base.glide.GlideRequestOptions;

public final class CustomerImageLoader {

    private static final class Binding {
        final CustomerLoadState state = new CustomerLoadState();
        final CustomerDiagnostics.Session session = new CustomerDiagnostics.Session();
        final String url;
        final String messageId;
        final ImageView view;
        final TextView retry;
        final int width;
        final int height;
        final String surface;
        final String fileId;

        final com.bumptech.glide.RequestManager requests;
        /**
         * Timeout check for the current attempt. It is removed from the view whenever the attempt
         * ends or a new one starts.
         */
        Runnable watchdog;

        Binding(String url, String messageId, ImageView view, TextView retry,
                int width, int height, String surface) {
            this.url = url;
            this.messageId = messageId;
            this.view = view;
            this.retry = retry;
            this.width = width;
            this.height = height;
            this.surface = surface;
            this.fileId = CustomerMediaUrl.fileId(url);
            this.requests = Glide.with(view);
        }

        boolean active() {
            return view.getTag(com.chat.base.R.id.customer_image_binding) == this;
        }

        void event(String name, long started, int error) {
            session.event(name, messageId, fileId,
                    SystemClock.elapsedRealtime() - started, error,
                    state.attempts(), CustomerDiagnostics.visible(view), surface);
        }

        void load(final int generation) {
            if (!active()) return;
            if (watchdog != null) view.removeCallbacks(watchdog);
            retry.setVisibility(View.GONE);
            final long started = SystemClock.elapsedRealtime();
            event("image_start", started, 0);
            // Runs after TIMEOUT_MS and is ignored if the binding was replaced or this generation
            // has already finished. On timeout it clears the Glide request, reports error -1001
            // and shows the retry label; an automatic retry follows only after a first attempt.
            watchdog = () -> {
                if (!active() || !state.isLoading(generation)) return;
                boolean retried = state.timeout(generation, SystemClock.elapsedRealtime() - started);
                if (!state.isFailed()) return;
                requests.clear(view);
                event("image_timeout", started, -1001);
                showRetry(generation, retried);
            };
            view.postDelayed(watchdog, CustomerLoadState.TIMEOUT_MS);
            RequestBuilder<Drawable> request = requests.load(url)
                    .apply(GlideRequestOptions.getInstance().normalRequestOption(width, height));
            // Attempt 2 and later bypass both the disk and memory caches.
            if (state.attempts() > 1) {
                request = request.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
            }
            request.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException exception, Object model,
                                            Target<Drawable> target, boolean isFirstResource) {
                    // Returning true for a stale callback keeps Glide from applying the failure to
                    // the target.
                    if (!active() || !state.isLoading(generation)) return true;
                    view.removeCallbacks(watchdog);
                    // The status comes from the first HttpException among the root causes, else
                    // -1. A 404 response reports 404.
                    int code = -1;
                    if (exception != null) {
                        for (Throwable cause : exception.getRootCauses()) {
                            if (cause instanceof HttpException) {
                                code = ((HttpException) cause).getStatusCode();
                                break;
                            }
                        }
                    }
                    // fail is true only for the first attempt, which makes showRetry schedule the
                    // single automatic retry.
                    boolean retried = state.fail(generation);
                    event("image_failed", started, code);
                    showRetry(generation, retried);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                                               Target<Drawable> target,
                                               DataSource dataSource,
                                               boolean isFirstResource) {
                    // succeed rejects a stale or already finished generation, so a late success
                    // after a timeout is not reported.
                    if (!active() || !state.succeed(generation)) return true;
                    view.removeCallbacks(watchdog);
                    retry.setVisibility(View.GONE);
                    event("image_loaded", started, 0);
                    // When the posted runnable runs, it reports only if this generation is still
                    // current and the view still holds this exact drawable. The event is named
                    // displayed or not visible.
                    view.post(() -> {
                        if (active() && state.isCurrent(generation) && view.getDrawable() == resource) {
                            event(CustomerDiagnostics.visible(view) ? "image_displayed" : "image_not_visible",
                                    started, 0);
                        }
                    });
                    return false;
                }
            }).into(view);
        }

        /**
         * The label is always shown. An automatic retry follows 750 ms later only if the same
         * generation is still current and failed, and the view is attached.
         */
        void showRetry(int generation, boolean automatic) {
            retry.setVisibility(View.VISIBLE);
            if (!automatic) return;
            view.postDelayed(() -> {
                if (active() && state.isCurrent(generation)
                        && state.isFailed() && view.isAttachedToWindow()) {
                    load(state.retry());
                }
            }, 750L);
        }
    }

    public static void bind(final String url, final String messageId, final ImageView view,
                            final TextView retry, final int width, final int height,
                            final String surface) {
        final Binding binding = new Binding(CustomerMediaUrl.normalize(url),
                messageId, view, retry, width, height, surface);
        view.setTag(com.chat.base.R.id.customer_image_binding, binding);
        retry.setVisibility(View.GONE);
        // A tap retries only after a failure. manualRetry makes it attempt 2, so it bypasses the
        // caches and gets no automatic follow-up.
        retry.setOnClickListener(v -> {
            if (binding.active() && binding.state.isFailed()) binding.load(binding.state.manualRetry());
        });
        binding.load(binding.state.begin());
    }
}
