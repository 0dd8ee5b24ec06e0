/*
 * Warms the opening portion of one media URL through the SDK's shared MediaLoader, with at most
 * one URL tracked at a time. load starts a new URL, or resumes the current one if it was paused;
 * pause suspends it and cancel stops it. Each new URL cancels the previous one first, and a
 * main-looper deadline calls cancel 2.5 seconds after a load starts.
 */
package com.chat.base.player;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.loader.MediaLoader;

/** Prefetches the start of one media URL through Aliyun's MediaLoader; the load is cancelled after a deadline. */
final class AliyunMediaPrefetcher implements ShortDramaPlayerBridge.MediaPrefetcher {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable deadline = this::cancel;
    private MediaLoader loader;
    private String url;
    private boolean paused;

    @Override
    public boolean load(ShortDramaPlayerBridge.Media media, long durationMs) {
        // Off the main thread the call is refused, so the fields and the deadline handler are only
        // touched from one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        // The prefetch length must be 1..1500 ms; a request for 2000 returns false and leaves any
        // current load running.
        if (media == null || media.source == null || !media.source.isValid()
                || durationMs <= 0 || durationMs > 1500L) {
            return false;
        }
        // A repeat request for the active URL keeps its existing load and deadline, and only
        // resumes it if it was paused.
        if (media.source.url.equals(url)) {
            if (paused) {
                loader.resume(url);
                paused = false;
            }
            return true;
        }
        cancel();
        url = media.source.url;
        try {
            if (loader == null) {
                loader = MediaLoader.getInstance();
            }
            // Never seek/play for prefetch.
            loader.load(url, durationMs);
            main.postDelayed(deadline, 2_500L);
            return true;
        } catch (RuntimeException failed) {
            // A prefetch may have started before the SDK rejects the URL.
            cancel();
            return false;
        }
    }

    @Override
    public void pause() {
        if (loader != null && url != null && !paused) {
            loader.pause(url);
            paused = true;
        }
    }

    @Override
    public void cancel() {
        main.removeCallbacks(deadline);
        String current = url;
        // url is cleared before the loader is called, so a second cancel finds nothing to cancel.
        url = null;
        paused = false;
        if (loader != null && current != null && !current.isEmpty()) {
            loader.cancel(current);
        }
    }
}
