/*
 * Wraps one adapter for a single token and gates each adapter call on lifecycle flags: nothing
 * reaches the adapter before prepare or after release, and release cannot be undone. prepare runs
 * once and stores the source expiry and intent. activate, setIntent and deactivate keep the
 * activated flag and last intent current, and pauseForHostInterruption builds a paused intent from
 * that intent. Transition ids only move forward and reach the adapter only when they increase.
 */
package com.chat.base.player;

/**
 * Wraps one player adapter for a single media token and tracks its lifecycle state.
 */
public final class PlayerSession {
    /**
     * sameMedia calls equals on this token's fields, so a null field throws there; isValid rejects
     * such tokens and any generation of 0 or less.
     */
    public static final class Token {
        public final String pageSessionId;
        public final String mediaSessionId;
        public final long sourceGeneration;
        public final String episodeId;

        public Token(
            String pageSessionId,
            String mediaSessionId,
            long sourceGeneration,
            String episodeId
        ) {
            this.pageSessionId = pageSessionId;
            this.mediaSessionId = mediaSessionId;
            this.sourceGeneration = sourceGeneration;
            this.episodeId = episodeId;
        }

        boolean isValid() {
            return !isBlank(pageSessionId)
                && !isBlank(mediaSessionId)
                && sourceGeneration > 0L
                && !isBlank(episodeId);
        }

        boolean sameMedia(Token other) {
            return other != null
                && pageSessionId.equals(other.pageSessionId)
                && mediaSessionId.equals(other.mediaSessionId)
                && sourceGeneration == other.sourceGeneration
                && episodeId.equals(other.episodeId);
        }

        private static boolean isBlank(String value) {
            return value == null || value.trim().isEmpty();
        }
    }

    private final Token token;
    private final AliyunPlayerAdapter adapter;
    private boolean prepared;
    private boolean preloaded;
    private boolean activated;
    private boolean released;
    private long sourceExpiresAtMs;
    /**
     * Starts at -1 so transition 0 is accepted first.
     */
    private long latestTransitionId = -1L;
    private ShortDramaPlayerBridge.PlaybackIntent lastIntent;

    PlayerSession(Token token, AliyunPlayerAdapter adapter) {
        this.token = token;
        this.adapter = adapter;
    }

    Token token() { return token; }

    void setVisibleFrameListener(Runnable listener) {
        adapter.setVisibleFrameListener(listener);
    }

    void setTerminalFailureListener(Runnable listener) {
        adapter.setTerminalFailureListener(listener);
    }

    boolean setTransitionId(long transitionId) {
        // With latest 5: 5 returns true without an adapter call, 4 returns false, 6 is stored and
        // forwarded.
        if (released || transitionId < latestTransitionId) return false;
        if (transitionId > latestTransitionId) {
            latestTransitionId = transitionId;
            adapter.setTransitionId(transitionId);
        }
        return true;
    }

    boolean prepare(ShortDramaPlayerBridge.Media media, ShortDramaPlayerBridge.PlaybackIntent intent) {
        if (released) return false;
        // A second prepare ignores its media and intent, so the first source's expiry stays in
        // effect.
        if (prepared) return true;
        sourceExpiresAtMs = media.source.expiresAtMs;
        lastIntent = intent;
        adapter.prepare(token, media, intent);
        prepared = true;
        return true;
    }

    boolean activate(
            ShortDramaPlayerBridge.PlaybackIntent intent,
            String audioLeaseId
    ) {
        if (!prepared || released) return false;
        adapter.activate(token, intent, audioLeaseId);
        activated = true;
        // Activation ends any preload state, as cancelPreload does.
        preloaded = false;
        lastIntent = intent;
        return true;
    }

    boolean setIntent(
            ShortDramaPlayerBridge.PlaybackIntent intent,
            String audioLeaseId
    ) {
        if (!prepared || released) return false;
        adapter.setIntent(token, intent, audioLeaseId);
        lastIntent = intent;
        return true;
    }

    boolean preload(
            ShortDramaPlayerBridge.Media media,
            long budgetBytes,
            long maxDurationMs
    ) {
        if (!prepared || released) return false;
        adapter.preload(token, media, budgetBytes, maxDurationMs);
        preloaded = true;
        return true;
    }

    boolean cancelPreload() {
        if (!prepared || released) return false;
        adapter.cancelPreload(token);
        preloaded = false;
        return true;
    }

    boolean stopAudio(String audioLeaseId) {
        if (!prepared || released) return false;
        adapter.stopAudio(token, audioLeaseId);
        return true;
    }

    /**
     * Returns false on repeat calls, so the pool removes a record only on the first successful
     * release.
     */
    boolean release() {
        if (released) return false;
        released = true;
        adapter.release(token);
        return true;
    }

    boolean readyToSwap(long transitionId) {
        return prepared && !released && adapter.readyToSwap(token, transitionId);
    }

    /**
     * Uses the highest transition id seen, or -1 if none was set.
     */
    boolean readyToSwapCurrentTransition() {
        return readyToSwap(latestTransitionId);
    }

    boolean isPreloaded() { return preloaded; }
    boolean isActivated() { return activated; }

    /**
     * Before prepare the expiry is 0, so any time from 0 on counts as expired.
     */
    boolean sourceExpired(long nowMs) { return sourceExpiresAtMs <= nowMs; }

    boolean pauseForHostInterruption() {
        if (!prepared || released || lastIntent == null) return false;
        // Keeps rate and position from the last intent with fixed flags and no audio lease;
        // preview and offset are reset first.
        ShortDramaPlayerBridge.PlaybackIntent paused =
                new ShortDramaPlayerBridge.PlaybackIntent(
                        false,
                        true,
                        lastIntent.rate,
                        lastIntent.positionMs,
                        false
                );
        adapter.setSurfacePreview(token, false);
        adapter.setSurfaceOffset(token, 0f, 0f);
        adapter.setIntent(token, paused, null);
        return true;
    }

    boolean deactivate() {
        if (!prepared || released) return false;
        adapter.deactivate(token);
        // Prepared stays set, so the session can be activated again.
        activated = false;
        return true;
    }

    void setSurfaceLayout(SurfaceLayout layout, SurfaceLayout.Frame frame) {
        if (prepared && !released) adapter.setSurfaceLayout(layout, frame);
    }

    boolean setSurfaceOffset(float dxPx, float dyPx) {
        if (!prepared || released) return false;
        adapter.setSurfaceOffset(token, dxPx, dyPx);
        return true;
    }

    boolean animateSurfaceOffset(float dxPx, float dyPx, long durationMs) {
        if (!prepared || released) return false;
        adapter.animateSurfaceOffset(token, dxPx, dyPx, durationMs);
        return true;
    }

    boolean setSurfacePreview(boolean visible) {
        if (!prepared || released) return false;
        adapter.setSurfacePreview(token, visible);
        return true;
    }

    boolean hasRenderedFrame() {
        // A released session never reports a rendered frame, even if its adapter would.
        return !released && adapter.hasRenderedFrame();
    }
}
