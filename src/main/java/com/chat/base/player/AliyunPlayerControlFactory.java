/*
 * Builds player controls over a shared host view. Each create() makes a hidden full-size
 * TextureView, registers it with a SurfaceLayerCoordinator that stacks layers inside surfaceHost,
 * reapplies the process-wide cache settings, and wraps a fresh AliPlayer in a Control. Control
 * routes playback commands and SDK callbacks through onMain, so they take effect on the main
 * looper. It forwards SDK events to one Listener and maps layout frames given in CSS pixels onto
 * device pixels for clipping, sizing and translation. A layer's alpha is derived from three
 * visibility flags and the released flag, and release tears down the deadline, surface, player and
 * view only once.
 */
package com.chat.base.player;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.AliPlayerGlobalSettings;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;

import java.io.File;

/** Main-thread Aliyun control factory. Aliyun is used only inside this module. */
public final class AliyunPlayerControlFactory implements AliyunPlayerAdapter.PlayerControlFactory {

    /**
     * The application context is used for the cache directory and for player creation, so a
     * control never holds the caller's view context.
     */
    private final Context context;
    private final ViewGroup surfaceHost;
    /**
     * One coordinator is shared by every Control from this factory, so promoting one layer orders
     * it against all the others.
     */
    private final SurfaceLayerCoordinator<TextureView> surfaceLayers;

    public AliyunPlayerControlFactory(Context context, ViewGroup surfaceHost) {
        this.context = context.getApplicationContext();
        this.surfaceHost = surfaceHost;
        // Children are clipped to the host, so layers translated by offsets do not draw outside
        // it.
        surfaceHost.setClipChildren(true);
        surfaceHost.setClipToPadding(true);
        this.surfaceLayers = new SurfaceLayerCoordinator<>(
                new SurfaceLayerCoordinator.Host<TextureView>() {
                    // New layers go to child index 0, the bottom of the stack; promotion moves a
                    // layer to the top and invalidates the host so the new order is redrawn.
                    @Override public void addAtBack(TextureView surface) {
                        surfaceHost.addView(surface, 0);
                    }

                    @Override public void bringToFront(TextureView surface) {
                        surfaceHost.bringChildToFront(surface);
                        surfaceHost.invalidate();
                    }
                });
    }

    @Override
    public AliyunPlayerAdapter.PlayerControl create() {
        // create adds a view to the hierarchy, so calling it off the main thread throws
        // IllegalStateException.
        requireMainThread();
        TextureView view = new TextureView(surfaceHost.getContext());
        // Start invisible at the back; the layer is shown only once promoted.
        view.setAlpha(0f);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        surfaceLayers.addHidden(view);
        // The cache settings are global and are reapplied on every create; files go under the app
        // cache directory in "short-drama-media".
        AliPlayerGlobalSettings.enableLocalCache(
                true, 0, new File(context.getCacheDir(), "short-drama-media").getAbsolutePath());
        AliPlayerGlobalSettings.setCacheFileClearConfig(0, 128, 256);
        // One player per surface layer.
        AliPlayer player = AliPlayerFactory.createAliPlayer(context);
        PlayerConfig config = player.getConfig();
        config.mEnableStrictAuthMode = true;
        player.setConfig(config);
        player.setAutoBandWidth(true);
        player.setScaleMode(videoScaleMode());
        // Control owns the player and the view from here on; its release frees the player and
        // removes the view from the host.
        return new Control(player, surfaceHost, view, surfaceLayers);
    }

    static IPlayer.ScaleMode videoScaleMode() {
        // Video covers the whole player surface; aspect fill crops instead of
        // showing black bars.
        return IPlayer.ScaleMode.SCALE_ASPECT_FILL;
    }

    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Aliyun player must be controlled on the main thread");
        }
    }

    /**
     * Binds one AliPlayer to one TextureView layer and translates the adapter's commands and
     * layout calls into SDK and view operations.
     */
    private static final class Control
            implements AliyunPlayerAdapter.PlayerControl, TextureView.SurfaceTextureListener {
        private final AliPlayer player;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final ViewGroup surfaceHost;
        private final TextureView textureView;
        private final SurfaceLayerCoordinator<TextureView> surfaceLayers;
        /**
         * volatile because setListener writes it directly on any thread, while withListener reads
         * it on the main thread.
         */
        private volatile Listener listener;
        private Surface renderSurface;
        /**
         * setVisible sets committedVisible, setSurfacePreview sets previewVisible and
         * setSurfaceLayout sets layoutVisible; layoutVisible starts true so a layer shown before
         * its first layout is not kept hidden.
         */
        private boolean committedVisible;
        private boolean previewVisible;
        private boolean layoutVisible = true;
        private boolean released;
        private boolean adaptive;
        /**
         * Device pixels per CSS pixel from the last layout; it stays 0 until then, and toDevicePx
         * falls back to the display density.
         */
        private float cssScale;
        /**
         * Marks that the buffer config is capped; the originals are captured only on the first
         * switch into preloading, so a repeated setPreloading(true) cannot overwrite them with the
         * capped values.
         */
        private boolean preloadLimits;
        private int originalMaxBuffer;
        private int originalHighBuffer;
        private int originalStartBuffer;
        /**
         * Held as a field so removeCallbacks can find the same Runnable that postDelayed queued.
         */
        private final Runnable preloadDeadline = this::onPreloadDeadline;

        Control(AliPlayer player, ViewGroup surfaceHost, TextureView textureView,
                SurfaceLayerCoordinator<TextureView> surfaceLayers) {
            this.player = player;
            this.surfaceHost = surfaceHost;
            this.textureView = textureView;
            this.surfaceLayers = surfaceLayers;
            textureView.setSurfaceTextureListener(this);
            // A texture that already exists is attached now rather than waiting for the listener.
            if (textureView.isAvailable()) {
                attachSurface(textureView.getSurfaceTexture());
            }
            bindCallbacks();
        }

        /**
         * Runs when preloading outlives its deadline: it pauses the player and reports a
         * non-retryable PRELOAD_DEADLINE error.
         */
        private void onPreloadDeadline() {
            if (released) {
                return;
            }
            player.pause();
            Listener current = listener;
            if (!released && current != null) {
                current.onError("PRELOAD_DEADLINE", false);
            }
        }

        /**
         * Stored only; it is read in the prepared callback, so it must be set before prepare to
         * affect track selection.
         */
        @Override public void setAdaptive(boolean value) {
            adaptive = value;
        }

        @Override public void setPreloading(boolean value, long deadlineMs) {
            onMain(() -> {
                // Any pending deadline is cleared first, so each call replaces the previous timer
                // and setPreloading(false) stops it.
                mainHandler.removeCallbacks(preloadDeadline);
                if (released) {
                    return;
                }
                PlayerConfig config = player.getConfig();
                // Each cap is at most the one above it, so start ≤ high ≤ max still holds:
                // originals max 50000, high 6000, start 5000 become 4000, 4000, 4000.
                if (value && !preloadLimits) {
                    originalMaxBuffer = config.mMaxBufferDuration;
                    originalHighBuffer = config.mHighBufferDuration;
                    originalStartBuffer = config.mStartBufferDuration;
                    // Cap buffering at 4000 while preloading; the originals are
                    // restored when preloading ends.
                    config.mMaxBufferDuration = Math.min(originalMaxBuffer, 4000);
                    config.mHighBufferDuration = Math.min(originalHighBuffer,
                            config.mMaxBufferDuration);
                    config.mStartBufferDuration = Math.min(originalStartBuffer,
                            config.mHighBufferDuration);
                    player.setConfig(config);
                    preloadLimits = true;
                } else if (!value && preloadLimits) {
                    config.mMaxBufferDuration = originalMaxBuffer;
                    config.mHighBufferDuration = originalHighBuffer;
                    config.mStartBufferDuration = originalStartBuffer;
                    player.setConfig(config);
                    preloadLimits = false;
                }
                // The timer is capped at 4000 ms: a deadlineMs of 10000 fires after 4000, and 0 or
                // less sets no timer.
                if (value && deadlineMs > 0) {
                    mainHandler.postDelayed(preloadDeadline, Math.min(4_000L, deadlineMs));
                }
            });
        }

        @Override public void setListener(Listener value) {
            listener = value;
        }

        /**
         * Only sets the data source; prepare must still be called before playback.
         */
        @Override public void setUrl(String url) {
            onMain(() -> {
                UrlSource source = new UrlSource();
                source.setUri(url);
                player.setDataSource(source);
            });
        }

        @Override public void setStartTime(long value) {
            onMain(() -> player.setStartTime(value, IPlayer.SeekMode.Inaccurate));
        }

        @Override public void prepare() { onMain(player::prepare); }
        @Override public void start() { onMain(player::start); }
        @Override public void pause() { onMain(player::pause); }
        @Override public void seekTo(long value) { onMain(() -> player.seekTo(value)); }
        @Override public void setMute(boolean value) { onMain(() -> player.setMute(value)); }
        @Override public void setSpeed(float value) { onMain(() -> player.setSpeed(value)); }
        /**
         * The position getters call the player directly rather than through onMain, so they run on
         * the caller's thread.
         */
        @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
        @Override public long getBufferedPosition() { return player.getBufferedPosition(); }

        /**
         * Showing first promotes the layer to the top of the stack. Hiding also clears the preview
         * flag and stops any offset animation, so a hidden layer cannot stay visible through
         * preview.
         */
        @Override public void setVisible(boolean value) {
            onMain(() -> {
                if (value) {
                    surfaceLayers.promote(textureView);
                }
                committedVisible = value;
                if (!value) {
                    previewVisible = false;
                    textureView.animate().cancel();
                }
                applySurfaceAlpha();
            });
        }

        /**
         * Preview shows a layer without committing it; turning preview off leaves committedVisible
         * as it was.
         */
        @Override public void setSurfacePreview(boolean value) {
            onMain(() -> {
                if (value) {
                    surfaceLayers.promote(textureView);
                }
                previewVisible = value;
                applySurfaceAlpha();
            });
        }

        @Override public void setSurfaceLayout(SurfaceLayout layout, SurfaceLayout.Frame root) {
            onMain(() -> {
                // Before the host is measured there is no width to scale by, so the call is
                // dropped and not retried.
                if (released || surfaceHost.getWidth() <= 0) {
                    return;
                }
                // Example: a host 1080 px wide with cssWidth 360 gives cssScale 3, so a frame at
                // left 10, top 20, 100×50 becomes margins 30,60 and 300×150 px.
                cssScale = (float) surfaceHost.getWidth() / (float) layout.cssWidth;
                int left = Math.round((float) layout.left * cssScale);
                int top = Math.round((float) layout.top * cssScale);
                // Sizes are at least 1 px, so rounding a tiny frame never produces a zero
                // dimension.
                int width = Math.max(1, Math.round((float) layout.width * cssScale));
                int height = Math.max(1, Math.round((float) layout.height * cssScale));
                // The clip rectangle is clamped to the host's width and height.
                surfaceHost.setClipBounds(new Rect(left, top,
                        Math.min(surfaceHost.getWidth(), left + width),
                        Math.min(surfaceHost.getHeight(), top + height)));
                FrameLayout.LayoutParams current =
                        (FrameLayout.LayoutParams) textureView.getLayoutParams();
                // LayoutParams are replaced only when they differ, so an identical frame does not
                // request a new layout.
                if (current.width != width || current.height != height
                        || current.leftMargin != left || current.topMargin != top) {
                    FrameLayout.LayoutParams next =
                            new FrameLayout.LayoutParams(width, height);
                    next.leftMargin = left;
                    next.topMargin = top;
                    textureView.setLayoutParams(next);
                }
                // Stops any running offset animation so it cannot overwrite the translation set
                // below.
                textureView.animate().cancel();
                layoutVisible = layout.intersects(root);
                // The translation comes from the root frame's position in CSS pixels; a null root
                // gives 0.
                textureView.setTranslationX(root == null ? 0 : toDevicePx((float) root.x));
                textureView.setTranslationY(root == null ? 0 : toDevicePx((float) root.y));
                applySurfaceAlpha();
            });
        }

        @Override public void setSurfaceOffset(float dx, float dy) {
            onMain(() -> {
                textureView.animate().cancel();
                textureView.setTranslationX(toDevicePx(dx));
                textureView.setTranslationY(toDevicePx(dy));
            });
        }

        @Override public void animateSurfaceOffset(float dx, float dy, long duration) {
            onMain(() -> {
                textureView.animate().cancel();
                // A duration of 0 or less jumps straight to the target instead of animating.
                if (duration <= 0) {
                    textureView.setTranslationX(toDevicePx(dx));
                    textureView.setTranslationY(toDevicePx(dy));
                    return;
                }
                textureView.animate().translationX(toDevicePx(dx))
                        .translationY(toDevicePx(dy))
                        .setInterpolator(new LinearInterpolator())
                        .setDuration(duration).start();
            });
        }

        /**
         * Example: before any layout on a display of density 2.75, 10 CSS px become 27.5 px; after
         * a layout with cssScale 3 they become 30.
         */
        private float toDevicePx(float cssPx) {
            float scale = cssScale > 0 ? cssScale : textureView
                    .getResources().getDisplayMetrics().density;
            return cssPx * scale;
        }

        /**
         * The layer is opaque only when it is not released, its layout is visible, and it is
         * committed or previewed; otherwise alpha is 0.
         */
        private void applySurfaceAlpha() {
            textureView.setAlpha(!released && layoutVisible
                    && (committedVisible || previewVisible) ? 1f : 0f);
        }

        /**
         * Later calls do nothing. The texture listener is removed before the view leaves the host,
         * so its destroy callback does not run against the released player.
         */
        @Override public void release() {
            onMain(() -> {
                if (released) {
                    return;
                }
                released = true;
                mainHandler.removeCallbacks(preloadDeadline);
                committedVisible = false;
                previewVisible = false;
                textureView.setAlpha(0f);
                textureView.animate().cancel();
                textureView.setSurfaceTextureListener(null);
                detachSurface();
                player.release();
                surfaceHost.removeView(textureView);
            });
        }

        /**
         * Any previous Surface is detached and released first, so at most one Surface wrapper
         * exists; surfaceChanged then tells the player to use the new one.
         */
        private void attachSurface(SurfaceTexture texture) {
            if (released || texture == null) {
                return;
            }
            detachSurface();
            renderSurface = new Surface(texture);
            player.setSurface(renderSurface);
            player.surfaceChanged();
        }

        private void detachSurface() {
            // The player drops its surface before that Surface is released, so it never keeps
            // rendering into a released Surface.
            player.setSurface(null);
            if (renderSurface != null) {
                renderSurface.release();
                renderSurface = null;
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            onMain(() -> attachSurface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            onMain(() -> {
                if (!released) {
                    player.surfaceChanged();
                }
            });
        }

        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            onMain(() -> {
                if (!released) {
                    detachSurface();
                }
            });
            // Returning true lets the TextureView release the SurfaceTexture itself once the
            // player has detached from it.
            return true;
        }

        @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

        /**
         * Each SDK callback is re-run through onMain, and each listener call goes through
         * withListener, so listeners are called on the main thread and nothing reaches them after
         * release.
         */
        private void bindCallbacks() {
            player.setOnPreparedListener(() -> onMain(() -> {
                // Track index -1 leaves quality selection to the SDK.
                if (adaptive) {
                    player.selectTrack(-1);
                }
                // Quality is reported before onPrepared, so the listener sees the track first.
                reportQuality();
                withListener(next -> next.onPrepared(player.getDuration()));
            }));
            // Quality is re-reported on size changes and on both track-change outcomes, so the
            // listener always has the current track.
            player.setOnVideoSizeChangedListener((width, height) -> onMain(this::reportQuality));
            player.setOnTrackChangedListener(new IPlayer.OnTrackChangedListener() {
                @Override public void onChangedSuccess(TrackInfo track) {
                    onMain(Control.this::reportQuality);
                }

                @Override
                public void onChangedFail(TrackInfo track, ErrorInfo error) {
                    // Report the unchanged quality.
                    onMain(Control.this::reportQuality);
                }
            });
            player.setOnRenderingStartListener(() -> onMain(() -> {
                reportQuality();
                withListener(AliyunPlayerAdapter.PlayerControl.Listener::onFirstFrame);
            }));
            // Other state values are ignored.
            player.setOnStateChangedListener(state -> onMain(() -> {
                // Aliyun player states: 3 is started, 4 is paused.
                if (state == 3) {
                    withListener(AliyunPlayerAdapter.PlayerControl.Listener::onPlaying);
                } else if (state == 4) {
                    withListener(AliyunPlayerAdapter.PlayerControl.Listener::onPaused);
                }
            }));
            player.setOnCompletionListener(() -> onMain(() ->
                    withListener(AliyunPlayerAdapter.PlayerControl.Listener::onEnded)));
            player.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
                @Override
                public void onLoadingBegin() {
                    onMain(() -> withListener(
                            AliyunPlayerAdapter.PlayerControl.Listener::onBufferingStart));
                }

                @Override public void onLoadingProgress(int percent, float kbps) { }
                @Override public void onLoadingEnd() {
                    onMain(() -> withListener(
                            AliyunPlayerAdapter.PlayerControl.Listener::onBufferingEnd));
                }
            });
            player.setOnInfoListener(this::onInfo);
            player.setOnErrorListener(this::onError);
        }

        private void reportQuality() {
            if (released) {
                return;
            }
            // Fall back to the VOD track when no video track is reported.
            TrackInfo track = player.currentTrack(TrackInfo.Type.TYPE_VIDEO);
            if (track == null) {
                track = player.currentTrack(TrackInfo.Type.TYPE_VOD);
            }
            // With no track at all, bitrate 0 and index -1 are reported.
            int bitrate = track == null ? 0 : track.getVideoBitrate();
            int index = track == null ? -1 : track.getIndex();
            withListener(next -> next.onQuality(player.getVideoWidth(), player.getVideoHeight(),
                    bitrate, index));
        }

        private void onInfo(InfoBean info) {
            // Only CurrentPosition info is forwarded, with its extra value as the position.
            if (info == null || info.getCode() != InfoCode.CurrentPosition) {
                return;
            }
            onMain(() -> withListener(next -> next.onTimeUpdate(
                    info.getExtraValue(), player.getDuration())));
        }

        private void onError(ErrorInfo info) {
            ErrorCode code = info == null ? null : info.getCode();
            String name = code == null ? "ERROR_UNKNOWN" : code.name();
            // A code whose name contains any of these substrings is retryable; a null info or code
            // gives ERROR_UNKNOWN, which is not.
            boolean retryable = name.contains("NETWORK") || name.contains("TIMEOUT")
                    || name.contains("REQUEST_FAIL") || name.contains("SERVER_NO_RESPONSE");
            // The name and retry flag are computed on the callback thread; delivery happens on the
            // main thread.
            onMain(() -> withListener(next -> next.onError(name, retryable)));
        }

        private interface ListenerAction {
            void run(Listener listener);
        }

        /**
         * The volatile listener is read once, so a concurrent setListener cannot swap targets in
         * the middle of a call.
         */
        private void withListener(ListenerAction action) {
            if (released) {
                return;
            }
            Listener target = listener;
            if (target != null) {
                action.run(target);
            }
        }

        /**
         * On the main thread the action runs at once; from other threads it is posted and runs
         * later, in posting order.
         */
        private void onMain(Runnable action) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run();
            } else {
                mainHandler.post(action);
            }
        }
    }
}
