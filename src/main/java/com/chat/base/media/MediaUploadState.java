/*
 * Enforces the order of upload stages for one trace. The forward path runs SELECTED, optionally
 * PREPARE_STARTED, then DIRECT_UPLOADING, DIRECT_UPLOADED and COMPLETED_VERIFIED. FAILED is
 * accepted from any stage, and any other move throws IllegalStateException. FALLBACK_STARTED is
 * reached only through beginFallback and can lead only to COMPLETED_VERIFIED or FAILED.
 * canSendMessage is true only at COMPLETED_VERIFIED.
 */
package com.chat.base.media;

import java.util.concurrent.atomic.AtomicBoolean;

/** Tracks the media upload stage and rejects out-of-order transitions. */
public final class MediaUploadState {
    public enum Stage {
        SELECTED,
        PREPARE_STARTED,
        DIRECT_UPLOADING,
        DIRECT_UPLOADED,
        COMPLETED_VERIFIED,
        FALLBACK_STARTED,
        FAILED
    }

    private final String traceId;
    private final AtomicBoolean fallbackStarted = new AtomicBoolean(false);
    private Stage stage = Stage.SELECTED;

    public MediaUploadState(String traceId) {
        this.traceId = traceId == null ? "" : traceId;
    }

    public synchronized void transition(Stage target) {
        // A move to FALLBACK_STARTED through this method always throws. FAILED may be set again,
        // even from FAILED or COMPLETED_VERIFIED.
        boolean valid = (stage == Stage.SELECTED && (target == Stage.PREPARE_STARTED
                || target == Stage.DIRECT_UPLOADING))
                || (stage == Stage.PREPARE_STARTED && target == Stage.DIRECT_UPLOADING)
                || (stage == Stage.DIRECT_UPLOADING && target == Stage.DIRECT_UPLOADED)
                || (stage == Stage.DIRECT_UPLOADED && target == Stage.COMPLETED_VERIFIED)
                || (stage == Stage.FALLBACK_STARTED && target == Stage.COMPLETED_VERIFIED)
                || target == Stage.FAILED;
        if (!valid) throw new IllegalStateException("Invalid media upload transition: " + stage + " -> " + target);
        stage = target;
    }

    public synchronized boolean canSendMessage() { return stage == Stage.COMPLETED_VERIFIED; }

    /** Starts fallback at most once, unless the upload already completed or failed. */
    public boolean beginFallback(String reason) {
        // The flag is set before the stage check, so a call refused because the upload already
        // completed or failed still uses up the single chance.
        if (!fallbackStarted.compareAndSet(false, true)) return false;
        synchronized (this) {
            if (stage == Stage.COMPLETED_VERIFIED || stage == Stage.FAILED) return false;
            stage = Stage.FALLBACK_STARTED;
            return true;
        }
    }
    public String traceId() { return traceId; }
    public synchronized Stage stage() { return stage; }
}
