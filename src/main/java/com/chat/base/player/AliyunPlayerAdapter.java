/*
 * Wraps a lazily created playback backend and supplies a real backend that drives one SDK player
 * control through preparing, hidden preloading, revealing, pausing and teardown. The adapter's
 * configuring calls build the backend on first use, while its teardown and query calls only
 * forward when a backend already exists. Inside the real backend, each created control gets a
 * generation number, and every SDK callback is checked against it so callbacks from a replaced or
 * released control are dropped. Outgoing events carry the transition id that was current when the
 * matching start, pause or prepare was armed, and they go to a single event sink.
 */
package com.chat.base.player;

import com.chat.base.player.ShortDramaPlayerBridge.PlaybackIntent;

/** Aliyun playback adapter that drives a lazily created backend. */
public final class AliyunPlayerAdapter {
    /**
     * Used only by backend(); it is called again after release() to build a fresh backend.
     */
    private final BackendFactory backendFactory;
    /**
     * Null until the first configuring call, and null again after release().
     */
    private Backend backend;

    public AliyunPlayerAdapter(BackendFactory backendFactory) {
        if (backendFactory == null) {
            throw new IllegalArgumentException("backendFactory");
        }
        this.backendFactory = backendFactory;
    }

    /** Factory whose backend creation always fails because no SDK is configured. */
    public static BackendFactory unavailableBackendFactory() {
        // Because create() throws, backend() never stores anything, so every configuring call
        // throws again. Teardown calls stay no-ops and query calls return false.
        return () -> {
            throw new IllegalStateException("Aliyun SDK is not configured");
        };
    }

    public static BackendFactory realBackendFactory(
        PlayerControlFactory controlFactory,
        BackendEventSink eventSink
    ) {
        // Arguments are checked when the factory is built rather than on first use. Each create()
        // returns a new RealBackend that shares this control factory and sink.
        if (controlFactory == null) {
            throw new IllegalArgumentException("controlFactory");
        }
        if (eventSink == null) {
            throw new IllegalArgumentException("eventSink");
        }
        return () -> new RealBackend(controlFactory, eventSink);
    }

    /**
     * Configuring methods go through backend(), so the first of them builds the backend, and any
     * factory failure reaches the caller.
     */
    void setTransitionId(long transitionId) { backend().setTransitionId(transitionId); }

    void setVisibleFrameListener(Runnable listener) {
        backend().setVisibleFrameListener(listener);
    }

    void setTerminalFailureListener(Runnable listener) {
        backend().setTerminalFailureListener(listener);
    }

    void prepare(
        PlayerSession.Token token,
        ShortDramaPlayerBridge.Media media,
        ShortDramaPlayerBridge.PlaybackIntent intent
    ) {
        backend().prepare(token, media, intent);
    }

    void activate(PlayerSession.Token token, ShortDramaPlayerBridge.PlaybackIntent intent, String audioLeaseId) {
        backend().activate(token, intent, audioLeaseId);
    }

    void setIntent(PlayerSession.Token token, ShortDramaPlayerBridge.PlaybackIntent intent, String audioLeaseId) {
        backend().setIntent(token, intent, audioLeaseId);
    }

    void preload(
        PlayerSession.Token token,
        ShortDramaPlayerBridge.Media media,
        long budgetBytes,
        long maxDurationMs
    ) {
        backend().preload(token, media, budgetBytes, maxDurationMs);
    }

    void cancelPreload(PlayerSession.Token token) {
        // Teardown calls read the field directly so they never build a backend just to stop it.
        if (backend != null) backend.cancelPreload(token);
    }

    void stopAudio(PlayerSession.Token token, String audioLeaseId) {
        if (backend != null) backend.stopAudio(token, audioLeaseId);
    }

    void deactivate(PlayerSession.Token token) {
        if (backend != null) backend.deactivate(token);
    }

    void setSurfaceOffset(PlayerSession.Token token, float dxPx, float dyPx) {
        // The token is not forwarded; backend surface calls act on whatever control is current.
        if (backend != null) backend.setSurfaceOffset(dxPx, dyPx);
    }

    void animateSurfaceOffset(PlayerSession.Token token, float dxPx, float dyPx, long durationMs) {
        if (backend != null) backend.animateSurfaceOffset(dxPx, dyPx, durationMs);
    }

    void setSurfaceLayout(SurfaceLayout layout, SurfaceLayout.Frame frame) {
        if (backend != null) backend.setSurfaceLayout(layout, frame);
    }

    void setSurfacePreview(PlayerSession.Token token, boolean preview) {
        if (backend != null) backend.setSurfacePreview(preview);
    }

    boolean readyToSwap(PlayerSession.Token token, long transitionId) {
        // Reports false when no backend has been built.
        return backend != null && backend.readyToSwap(token, transitionId);
    }

    boolean hasRenderedFrame() {
        return backend != null && backend.hasRenderedFrame();
    }

    void release(PlayerSession.Token token) {
        // The field is cleared before the backend's release runs, so the adapter drops it even if
        // that call throws, and the next configuring call builds a new one.
        if (backend == null) return;
        Backend active = backend;
        backend = null;
        active.release(token);
    }

    private Backend backend() {
        // Lazy creation: the first caller pays the factory cost, and later callers reuse the
        // stored backend.
        if (backend == null) backend = backendFactory.create();
        return backend;
    }

    public interface BackendFactory { Backend create(); }

    public interface BackendEventSink {
        void onEvent(BackendEvent event);
    }

    /**
     * Defaults make the optional calls no-ops and the two queries false, so a minimal backend
     * implements only the lifecycle methods without defaults.
     */
    public interface Backend {
        default void setTransitionId(long transitionId) {}
        default void setVisibleFrameListener(Runnable listener) {}
        default void setTerminalFailureListener(Runnable listener) {}
        void prepare(PlayerSession.Token token, ShortDramaPlayerBridge.Media media, ShortDramaPlayerBridge.PlaybackIntent intent);
        void activate(PlayerSession.Token token, ShortDramaPlayerBridge.PlaybackIntent intent, String audioLeaseId);
        void setIntent(PlayerSession.Token token, ShortDramaPlayerBridge.PlaybackIntent intent, String audioLeaseId);
        void preload(PlayerSession.Token token, ShortDramaPlayerBridge.Media media, long budgetBytes, long maxDurationMs);
        void cancelPreload(PlayerSession.Token token);
        void stopAudio(PlayerSession.Token token, String audioLeaseId);
        default void deactivate(PlayerSession.Token token) {}
        default boolean readyToSwap(PlayerSession.Token token, long transitionId) { return false; }
        default void setSurfaceOffset(float dxPx, float dyPx) {}
        default void animateSurfaceOffset(float dxPx, float dyPx, long durationMs) {}
        default void setSurfacePreview(boolean preview) {}
        default void setSurfaceLayout(SurfaceLayout layout, SurfaceLayout.Frame frame) {}
        default boolean hasRenderedFrame() { return false; }
        void release(PlayerSession.Token token);
    }

    /** Creates the SDK-backed player controls used by the real backend. */
    public interface PlayerControlFactory { PlayerControl create(); }

    /**
     * RealBackend installs a GenerationListener through setListener and detaches it with
     * setListener(null) before release().
     */
    public interface PlayerControl {
        void setUrl(String url);
        default void setAdaptive(boolean adaptive) {}
        void prepare();
        void start();
        void pause();
        default void setPreloading(boolean enabled, long deadlineMs) {}
        void seekTo(long positionMs);
        void setStartTime(long startMs);
        void setSpeed(float speed);
        void setMute(boolean muted);
        default void setVisible(boolean visible) {}
        default void setSurfaceOffset(float dxPx, float dyPx) {}
        default void animateSurfaceOffset(float dxPx, float dyPx, long durationMs) {}
        default void setSurfacePreview(boolean preview) {}
        default void setSurfaceLayout(SurfaceLayout layout, SurfaceLayout.Frame frame) {}
        default long getCurrentPosition() { return 0L; }
        default long getBufferedPosition() { return 0L; }
        void release();
        void setListener(Listener listener);
        /**
         * RealBackend never calls these callbacks directly; it reaches them only through
         * GenerationListener, which adds the control generation.
         */
        interface Listener {
            default void onQuality(int width, int height, int bitrate, int trackIndex) {}
            void onPrepared(long durationMs); void onFirstFrame(); void onPlaying();
            void onPaused(); void onBufferingStart(); void onBufferingEnd(); void onEnded();
            void onTimeUpdate(long positionMs, long durationMs); void onError(String code, boolean retryable);
        }
    }

    /**
     * One emitted event. RealBackend emits these names: prepared, firstFrame, playing, paused,
     * bufferingStart, bufferingEnd, ended, timeUpdate, error, audioStopped, released and
     * qualityChanged. A position or duration of -1 means not applicable.
     */
    public static final class BackendEvent {
        public final PlayerSession.Token token;
        public final long transitionId;
        public final String name;
        public final String errorCode;
        public final boolean retryable;
        public final String audioLeaseId;
        public final long positionMs;
        public final long durationMs;
        public final PlaybackMetrics metrics;
        public final String evidence;
        /**
         * Boxed so that null marks a non-frame event. Only firstFrame events set it, along with
         * the "native" evidence string.
         */
        public final Boolean visible;

        BackendEvent(
            PlayerSession.Token token,
            long transitionId,
            String name,
            String errorCode,
            boolean retryable,
            String audioLeaseId,
            long positionMs,
            long durationMs,
            PlaybackMetrics metrics,
            String evidence,
            Boolean visible
        ) {
            this.token = token;
            this.transitionId = transitionId;
            this.name = name;
            this.errorCode = errorCode;
            this.retryable = retryable;
            this.audioLeaseId = audioLeaseId;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.metrics = metrics;
            this.evidence = evidence;
            this.visible = visible;
        }
    }

    /**
     * Times are in milliseconds, and -1 means the moment has not been measured yet.
     */
    public static final class PlaybackMetrics {
        public final long sourceAuthMs;
        public final long prepareMs;
        public final long firstFrameMs;
        public final long bufferedAheadMs;
        public final long readyAheadMs;
        public final boolean prewarmHit;
        public final String fallbackReason;
        public final int videoWidth;
        public final int videoHeight;
        public final int bitrateBps;
        public final int trackIndex;

        /**
         * Used when no quality report exists: width, height and bitrate become 0, and trackIndex
         * becomes -1.
         */
        PlaybackMetrics(
            long sourceAuthMs,
            long prepareMs,
            long firstFrameMs,
            long bufferedAheadMs,
            long readyAheadMs,
            boolean prewarmHit,
            String fallbackReason
        ) { this(sourceAuthMs, prepareMs, firstFrameMs, bufferedAheadMs, readyAheadMs, prewarmHit, fallbackReason, 0, 0, 0, -1); }

        PlaybackMetrics(
            long sourceAuthMs,
            long prepareMs,
            long firstFrameMs,
            long bufferedAheadMs,
            long readyAheadMs,
            boolean prewarmHit,
            String fallbackReason,
            int videoWidth,
            int videoHeight,
            int bitrateBps,
            int trackIndex
        ) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.bitrateBps = bitrateBps;
            this.trackIndex = trackIndex;
            this.sourceAuthMs = sourceAuthMs;
            this.prepareMs = prepareMs;
            this.firstFrameMs = firstFrameMs;
            this.bufferedAheadMs = bufferedAheadMs;
            this.readyAheadMs = readyAheadMs;
            this.prewarmHit = prewarmHit;
            this.fallbackReason = fallbackReason;
        }
    }

    /** Owns one mutable Aliyun control; stale generation callbacks cannot corrupt a replacement. */
    private static final class RealBackend implements Backend {
        /**
         * Bounds applied by boundedPreloadBufferMs to the caller's preload duration.
         */
        private static final long MIN_PRELOAD_BUFFER_MS = 3_000;
        private static final long DEFAULT_PRELOAD_BUFFER_MS = 3_500;
        private static final long MAX_PRELOAD_BUFFER_MS = 4_000;

        private final PlayerControlFactory controlFactory;
        private final BackendEventSink eventSink;
        /**
         * Replaced on each rebuild and set to null by release(), which is why callers check
         * matches() or null first.
         */
        private PlayerControl control;
        private PlayerSession.Token token;
        private String sourceUrl;
        private boolean adaptive;
        /**
         * Incremented by every createConfiguredControl and by release; only callbacks that carry
         * the current value pass accepts().
         */
        private long controlGeneration;
        private boolean released;
        private boolean preparedEmitted;
        private long prepareStartedNs;
        private long preparedNs;
        private long firstFrameNs;
        private long lastTimeUpdateNs;
        private long transitionId;
        /**
         * Transition-id fields use -1 for "none armed" or "none emitted".
         */
        private long readyTransitionId = -1;
        private long hiddenFrameEmittedTransitionId = -1;
        private long visibleFrameEmittedTransitionId = -1;
        private long pendingPlayingTransitionId = -1;
        private long pendingPausedTransitionId = -1;
        private long pendingFrameTransitionId = -1;
        private long startInFlightTransitionId = -1;
        /**
         * Tag for buffering, ended, timeUpdate and error events. It is set by prepare, by arming a
         * start, and by each confirmed playing callback.
         */
        private long confirmedPlaybackTransitionId;
        private long prepareTransitionId;
        private String audioLeaseId;
        private boolean endedEmitted;
        private int videoWidth;
        private int videoHeight;
        private int bitrateBps;
        private int trackIndex = -1;
        /**
         * These configured values are re-applied to every new control by createConfiguredControl,
         * so a rebuild keeps speed, mute and start position.
         */
        private float configuredSpeed = 1f;
        private boolean configuredMuted = true;
        private long configuredPositionMs;
        private long preloadBufferTargetMs = DEFAULT_PRELOAD_BUFFER_MS;
        private boolean preloadInProgress;
        private long preloadFrameTransitionId = -1;
        private long preloadStartPositionMs;
        private long bufferedAheadMs = -1;
        private boolean displayVisible;
        /**
         * While set, the control stays hidden and muted until the next first frame.
         * pendingRevealIntent holds the intent whose mute setting is applied at that moment.
         */
        private boolean revealOnFirstFrame;
        private PlaybackIntent pendingRevealIntent;
        private boolean readyToSwap;
        private SurfaceLayout surfaceLayout;
        private SurfaceLayout.Frame surfaceFrame;
        private Runnable visibleFrameListener;
        private Runnable terminalFailureListener;

        RealBackend(PlayerControlFactory controlFactory, BackendEventSink eventSink) {
            this.controlFactory = controlFactory;
            this.eventSink = eventSink;
        }

        @Override public void setTransitionId(long transitionId) {
            // A new transition drops readiness from the previous one, so readyToSwap(token, id)
            // cannot report a frame prepared for an older id.
            if (this.transitionId != transitionId) {
                readyToSwap = false;
                readyTransitionId = -1;
                bufferedAheadMs = -1;
            }
            this.transitionId = transitionId;
        }
        @Override public void setVisibleFrameListener(Runnable listener) {
            visibleFrameListener = listener;
        }
        @Override public void setTerminalFailureListener(Runnable listener) {
            terminalFailureListener = listener;
        }

        @Override public void prepare(
            PlayerSession.Token token,
            ShortDramaPlayerBridge.Media media,
            PlaybackIntent intent
        ) {
            // Must run before any other lifecycle call: matches() and emitAt() both need the
            // token, and the other calls need the control created here.
            this.token = token;
            prepareTransitionId = transitionId;
            confirmedPlaybackTransitionId = transitionId;
            pendingFrameTransitionId = transitionId;
            prepareStartedNs = System.nanoTime();
            sourceUrl = media.source.url;
            // Adaptive streaming is enabled only when the rendition is "auto", compared without
            // regard to case.
            adaptive = "auto".equalsIgnoreCase(media.rendition);
            // Preparation always starts muted; the intent's mute setting is applied later by
            // activate or setIntent.
            configuredMuted = true;
            configuredSpeed = intent.rate.floatValue();
            configuredPositionMs = intent.positionMs;
            createConfiguredControl();
            control.prepare();
        }

        @Override public void activate(
            PlayerSession.Token token,
            PlaybackIntent intent,
            String audioLeaseId
        ) {
            // Leaving preload mode comes first so the control is no longer buffering toward a
            // preload target once the intent applies.
            if (!matches(token)) return;
            control.setPreloading(false, 0);
            preloadInProgress = false;
            preloadFrameTransitionId = -1;
            this.audioLeaseId = audioLeaseId;
            // True when a start from an earlier transition is still waiting for its playing or
            // frame callback; that start's frame must not be shown for the current transition.
            boolean supersededStart = startInFlightTransitionId >= 0
                && startInFlightTransitionId != transitionId;
            // A frame already exists, either as a hidden preload frame or a rendered one, so the
            // surface is shown immediately and the full intent (including unmuting) applies at
            // once.
            if (!supersededStart && (readyToSwap || firstFrameNs != 0)) {
                control.setVisible(true);
                displayVisible = true;
                revealOnFirstFrame = false;
                pendingRevealIntent = null;
                emitFrame(true, transitionId);
                commitVisibleFrame();
                applyIntent(intent);
            } else {
                // No usable frame yet: the surface is hidden and a muted version of the intent is
                // applied. onFirstFrame later reveals the surface and restores the held-back mute
                // setting.
                control.setVisible(false);
                displayVisible = false;
                revealOnFirstFrame = true;
                pendingRevealIntent = intent;
                applyIntent(mutedIntent(intent));
            }
        }

        @Override public void setIntent(
            PlayerSession.Token token,
            PlaybackIntent intent,
            String audioLeaseId
        ) {
            if (!matches(token)) return;
            this.audioLeaseId = audioLeaseId;
            // Any direct intent leaves preload mode.
            control.setPreloading(false, 0);
            // While a reveal is pending, only the muted form is applied and the newest intent
            // replaces the held one, so the last mute choice wins at reveal.
            if (revealOnFirstFrame) {
                pendingRevealIntent = intent;
                applyIntent(mutedIntent(intent));
            } else {
                applyIntent(intent);
            }
        }

        @Override public void preload(
            PlayerSession.Token token,
            ShortDramaPlayerBridge.Media media,
            long budgetBytes,
            long maxDurationMs
        ) {
            // Preload restarts readiness; readyToSwap becomes true again only through
            // markReadyAndPause.
            if (!matches(token)) return;
            readyToSwap = false;
            preloadInProgress = true;
            // For example, a request of 1000 gives 3500, 3200 stays 3200, and 9000 is capped to
            // 4000.
            preloadBufferTargetMs = boundedPreloadBufferMs(maxDurationMs);
            control.setPreloading(true, preloadBufferTargetMs);
            preloadFrameTransitionId = -1;
            // Saved so completePreloadIfBuffered can restore configuredPositionMs after the hidden
            // playback has moved it.
            preloadStartPositionMs = configuredPositionMs;
            configuredMuted = true;
            revealOnFirstFrame = false;
            pendingRevealIntent = null;
            control.setMute(true);
            control.setVisible(false);
            // Next, a muted hidden start runs. If a stale start forces a rebuild, the rebuilt
            // control has already been started, so start() is skipped.
            displayVisible = false;
            // Start muted and hidden; the hidden first frame marks the candidate ready.
            if (beginStartOperation()) control.start();
        }

        @Override public void cancelPreload(PlayerSession.Token token) {
            if (!matches(token)) return;
            // Clears any readiness gained during the preload and undoes preload mode, preview,
            // visibility and offset before pausing.
            readyToSwap = false;
            preloadInProgress = false;
            preloadFrameTransitionId = -1;
            control.setPreloading(false, 0);
            // Force the surface back to hidden and unshifted.
            control.setSurfacePreview(false);
            control.setVisible(false);
            displayVisible = false;
            control.setSurfaceOffset(0, 0);
            // Arming the pause first drops any pending playing or frame callbacks and tags the
            // coming paused callback with the current transition.
            beginPauseOperation();
            control.pause();
        }

        @Override public void stopAudio(PlayerSession.Token token, String audioLeaseId) {
            if (!matches(token)) return;
            configuredMuted = true;
            // The held reveal intent is muted too; otherwise the reveal in onFirstFrame would
            // unmute audio after it was stopped.
            if (pendingRevealIntent != null) pendingRevealIntent = mutedIntent(pendingRevealIntent);
            control.setMute(true);
            // The event carries the lease id last stored by activate or setIntent, not the one
            // passed to this call.
            emitAt(transitionId, "audioStopped", null, false, -1, -1);
            // Only mutes; playback itself keeps running.
        }

        @Override public void deactivate(PlayerSession.Token token) {
            if (!matches(token)) return;
            // Resets readiness, reveal state, audio and surface state, then pauses the control.
            // The control stays allocated so it can be activated again.
            readyToSwap = false;
            preloadInProgress = false;
            preloadFrameTransitionId = -1;
            configuredMuted = true;
            pendingRevealIntent = null;
            revealOnFirstFrame = false;
            control.setMute(true);
            control.setPreloading(false, 0);
            control.setSurfacePreview(false);
            control.setVisible(false);
            control.setSurfaceOffset(0, 0);
            displayVisible = false;
            beginPauseOperation();
            control.pause();
        }

        @Override public void release(PlayerSession.Token token) {
            // Idempotent: only the first call tears down and emits "released".
            if (released) return;
            released = true;
            pendingRevealIntent = null;
            revealOnFirstFrame = false;
            visibleFrameListener = null;
            terminalFailureListener = null;
            // Bumping the generation makes accepts() reject callbacks that the old control has
            // already queued.
            controlGeneration += 1;
            if (control != null) {
                // released=true and the new generation make accepts() reject queued callbacks.
                control.setListener(null);
                control.release();
            }
            // The token is still set here, so emitAt sends the event. The control is set to null
            // only afterwards.
            emitAt(transitionId, "released", null, false, -1, -1);
            control = null;
        }

        @Override public void setSurfaceOffset(float dxPx, float dyPx) {
            // Surface calls before prepare or after release are dropped silently.
            if (control == null || released) return;
            control.setSurfaceOffset(dxPx, dyPx);
        }

        @Override public void animateSurfaceOffset(float dxPx, float dyPx, long durationMs) {
            if (control == null || released) return;
            control.animateSurfaceOffset(dxPx, dyPx, durationMs);
        }

        @Override public void setSurfacePreview(boolean preview) {
            if (control == null || released) return;
            control.setSurfacePreview(preview);
        }

        @Override public void setSurfaceLayout(SurfaceLayout layout, SurfaceLayout.Frame frame) {
            // Stored even when no control exists yet, so createConfiguredControl applies it to the
            // next control.
            surfaceLayout = layout;
            surfaceFrame = frame;
            if (control == null || released) return;
            control.setSurfaceLayout(layout, frame);
        }

        @Override public boolean hasRenderedFrame() {
            // A hidden preload frame counts as rendered because it sets readyToSwap even when
            // firstFrameNs was later cleared by a rebuild.
            return !released && (firstFrameNs != 0 || readyToSwap);
        }

        @Override public boolean readyToSwap(PlayerSession.Token token, long transitionId) {
            // Readiness must belong to the requested transition. A frame made for an older id
            // reports false even while readyToSwap is true.
            return matches(token) && readyTransitionId == transitionId && readyToSwap;
        }

        private void onPrepared(long generation, long durationMs) {
            // preparedNs is refreshed on every accepted prepare, including after rebuilds, because
            // metrics() measures from prepareStartedNs.
            if (!accepts(generation)) return;
            preparedNs = System.nanoTime();
            // preparedEmitted is set once and not cleared by this class, so a rebuilt control
            // updates timing without sending a second prepared event.
            if (preparedEmitted) return;
            preparedEmitted = true;
            emitAt(prepareTransitionId, "prepared", null, false, -1, durationMs);
        }

        private void onFirstFrame(long generation) {
            if (!accepts(generation)) return;
            // Frames arrive only while a frame is armed. A frame after a pause, or after the
            // visible frame for that transition was already emitted, is ignored.
            if (pendingFrameTransitionId < 0) {
                return;
            }
            firstFrameNs = System.nanoTime();
            // Preload mode stays on only if a preload is still running. Either way, the deadline
            // passed to the control becomes 0.
            control.setPreloading(preloadInProgress, 0);
            long frameTransitionId = pendingFrameTransitionId;
            pendingFrameTransitionId = -1;
            // This is the deferred reveal armed by activate: show the surface, notify the
            // visible-frame listener, and apply the held mute choice.
            if (revealOnFirstFrame) {
                revealOnFirstFrame = false;
                control.setVisible(true);
                displayVisible = true;
                commitVisibleFrame();
                if (pendingRevealIntent != null) {
                    // Apply the mute setting held back until the reveal.
                    configuredMuted = pendingRevealIntent.muted;
                    control.setMute(configuredMuted);
                    pendingRevealIntent = null;
                }
            }
            // When the frame is hidden, a running preload stores the frame's id and completes at
            // once, because preloadFrameTransitionId is now set. Without a preload, the control
            // pauses and is marked ready.
            if (!displayVisible) {
                if (preloadInProgress) {
                    preloadFrameTransitionId = frameTransitionId;
                    completePreloadIfBuffered(control.getCurrentPosition());
                } else {
                    markReadyAndPause(frameTransitionId);
                }
            }
            // A hidden frame is reported only when it made the backend ready; emitFrame suppresses
            // repeats for the same transition and visibility.
            if (displayVisible || readyToSwap) {
                emitFrame(displayVisible, frameTransitionId);
            }
            finishStartIfComplete();
        }

        private void onPlaying(long generation) {
            if (!accepts(generation)) return;
            // Only the first playing callback after an armed start counts; later ones, such as
            // after buffering, emit nothing.
            if (pendingPlayingTransitionId < 0) return;
            long eventTransitionId = pendingPlayingTransitionId;
            pendingPlayingTransitionId = -1;
            // From here on, buffering, time and error events are tagged with the transition that
            // actually began playing.
            confirmedPlaybackTransitionId = eventTransitionId;
            emitAt(eventTransitionId, "playing", null, false, -1, -1);
            finishStartIfComplete();
        }

        private void onPaused(long generation) {
            if (!accepts(generation)) return;
            // Paused callbacks count only after beginPauseOperation or markReadyAndPause has armed
            // them.
            if (pendingPausedTransitionId < 0) return;
            long eventTransitionId = pendingPausedTransitionId;
            pendingPausedTransitionId = -1;
            emitAt(eventTransitionId, "paused", null, false, -1, -1);
        }

        private void onBufferingStart(long generation) {
            if (!accepts(generation)) return;
            emitAt(
                confirmedPlaybackTransitionId,
                "bufferingStart",
                null,
                false,
                -1,
                -1
            );
        }

        private void onBufferingEnd(long generation) {
            if (!accepts(generation)) return;
            emitAt(confirmedPlaybackTransitionId, "bufferingEnd", null, false, -1, -1);
        }

        private void onEnded(long generation) {
            if (!accepts(generation)) return;
            // Ended is reported once, until applyIntent with play clears endedEmitted.
            if (endedEmitted) return;
            endedEmitted = true;
            // Reaching the end invalidates any hidden readiness, so a swap cannot use a finished
            // player.
            abandonPreload();
            emitAt(confirmedPlaybackTransitionId, "ended", null, false, -1, -1);
        }

        private void onTimeUpdate(long generation, long positionMs, long durationMs) {
            if (!accepts(generation)) return;
            // Preload completion is checked on every update, before the throttle below, so it is
            // never delayed by throttling.
            completePreloadIfBuffered(positionMs);
            long now = System.nanoTime();
            // Events are throttled to one per 250 ms. For updates at 0, 100 and 300 ms, the first
            // and third are emitted, because the first always passes while lastTimeUpdateNs is 0.
            if (lastTimeUpdateNs != 0 && now - lastTimeUpdateNs < 250_000_000L) return;
            lastTimeUpdateNs = now;
            // While ready to swap, the position stays at the preload start so a rebuild or reveal
            // does not begin from the hidden playback position.
            if (!readyToSwap) configuredPositionMs = positionMs;
            emitAt(confirmedPlaybackTransitionId, "timeUpdate", null, false, positionMs, durationMs);
        }

        private void onError(long generation, String errorCode, boolean retryable) {
            if (!accepts(generation)) return;
            // Drops readiness and any pending start state, so callers must prepare or start again
            // after a failure.
            abandonPreload();
            pendingFrameTransitionId = -1;
            pendingPlayingTransitionId = -1;
            firstFrameNs = 0;
            control.setSurfacePreview(false);
            control.setPreloading(false, 0);
            emitAt(confirmedPlaybackTransitionId, "error", errorCode, retryable, -1, -1);
            // The listener is read once into a local so release() clearing the field mid-call
            // cannot null it between the check and run.
            Runnable listener = terminalFailureListener;
            if (listener != null) listener.run();
        }

        private void applyIntent(PlaybackIntent intent) {
            // The stored values are updated first so any control built later by a rebuild carries
            // the same mute and speed.
            configuredMuted = intent.muted;
            configuredSpeed = intent.rate.floatValue();
            control.setMute(intent.muted);
            control.setSpeed(configuredSpeed);
            // A seek happens only when seek is exactly Boolean.TRUE; null or false keeps the
            // current position.
            if (Boolean.TRUE.equals(intent.seek)) {
                configuredPositionMs = intent.positionMs;
                control.seekTo(intent.positionMs);
            }
            if (intent.play) {
                if (endedEmitted) {
                    endedEmitted = false;
                }
                // When a stale start forces a rebuild, the rebuilt control is already started, so
                // start() is skipped.
                if (beginStartOperation()) control.start();
            } else {
                beginPauseOperation();
                control.pause();
            }
        }

        /**
         * Copies the intent with muted forced to true and keeps play, rate, position and seek
         * unchanged.
         */
        private static PlaybackIntent mutedIntent(PlaybackIntent intent) {
            return new PlaybackIntent(
                intent.play, true, intent.rate, intent.positionMs, intent.seek
            );
        }

        private void commitVisibleFrame() {
            // Read into a local for the same reason as the terminal failure listener.
            Runnable listener = visibleFrameListener;
            if (listener != null) listener.run();
        }
        private boolean matches(PlayerSession.Token candidate) {
            // Commands are ignored before prepare, after release, or for a token whose media
            // differs from the prepared one.
            return !released && control != null && token != null && token.sameMedia(candidate);
        }

        private void emitAt(
            long eventTransitionId,
            String name,
            String errorCode,
            boolean retryable,
            long positionMs,
            long durationMs
        ) {
            // Events are dropped until prepare has set a token.
            if (token == null) return;
            eventSink.onEvent(new BackendEvent(
                token,
                eventTransitionId,
                name,
                errorCode,
                retryable,
                audioLeaseId,
                positionMs,
                durationMs,
                null,
                null,
                null
            ));
        }

        private void emitFrame(boolean visible, long eventTransitionId) {
            // Prevents duplicate frame events. For transition 7, a visible frame is sent once, but
            // a hidden frame for 7 may still be sent separately.
            if (visible && visibleFrameEmittedTransitionId == eventTransitionId) return;
            if (!visible && hiddenFrameEmittedTransitionId == eventTransitionId) return;
            if (visible) {
                visibleFrameEmittedTransitionId = eventTransitionId;
            } else {
                hiddenFrameEmittedTransitionId = eventTransitionId;
            }

            eventSink.onEvent(new BackendEvent(
                token,
                eventTransitionId,
                "firstFrame",
                null,
                false,
                audioLeaseId,
                -1,
                -1,
                metrics(),
                "native",
                visible
            ));
        }

        private PlaybackMetrics metrics() {
            long now = System.nanoTime();
            // Durations are measured from prepareStartedNs; -1 means that point has not been
            // reached.
            long prepareMs = preparedNs == 0 ? -1 : elapsedMs(prepareStartedNs, preparedNs);
            long firstFrameMs = firstFrameNs == 0
                ? -1
                : elapsedMs(prepareStartedNs, firstFrameNs);
            // How long the ready frame has waited, reported only while readyToSwap is true.
            long readyAheadMs = readyToSwap && firstFrameNs != 0
                ? elapsedMs(firstFrameNs, now)
                : -1;
            // sourceAuthMs is always 0 here, and prewarmHit mirrors readyToSwap.
            return new PlaybackMetrics(
                0,
                prepareMs,
                firstFrameMs,
                bufferedAheadMs,
                readyAheadMs,
                readyToSwap,
                readyToSwap ? "NONE" : "COLD_START_NOT_PREWARMED",
                videoWidth,
                videoHeight,
                bitrateBps,
                trackIndex
            );
        }

        private static long elapsedMs(long startNs, long endNs) {
            // Integer division floors the result, and a negative span is clamped to 0. For
            // example, start 1_000_000_000 ns and end 1_045_600_000 ns give 45 ms.
            return Math.max(0, (endNs - startNs) / 1_000_000L);
        }

        /** Returns false when a stale start forced a rebuild that already started the new control. */
        private boolean beginStartOperation() {
            // A start still pending from an older transition gets a fresh control, so its late
            // callbacks, filtered by generation, cannot be credited to the current transition.
            if (startInFlightTransitionId >= 0
                && startInFlightTransitionId != transitionId) {
                // A start from an older transition is still in flight; replace the control.
                rebuildControlForStart(transitionId);
                return false;
            }
            armStartOperation(transitionId);
            return true;
        }

        private void armStartOperation(long operationTransitionId) {
            // A start expects both a playing callback and, unless already emitted, a visible
            // frame; finishStartIfComplete clears the in-flight marker only when both have
            // arrived.
            startInFlightTransitionId = operationTransitionId;
            confirmedPlaybackTransitionId = operationTransitionId;
            pendingPlayingTransitionId = operationTransitionId;
            pendingPausedTransitionId = -1;
            // For example, if the visible frame for transition 5 was already emitted, restarting
            // transition 5 arms no frame; a first start of transition 6 arms frame 6.
            pendingFrameTransitionId = visibleFrameEmittedTransitionId
                    != operationTransitionId ? operationTransitionId : -1;
        }

        private void beginPauseOperation() {
            // Pausing cancels any in-flight start, so a later start is not treated as superseded.
            startInFlightTransitionId = -1;
            pendingPlayingTransitionId = -1;
            pendingFrameTransitionId = -1;
            pendingPausedTransitionId = transitionId;
        }

        private void finishStartIfComplete() {
            // The start is finished only when neither the playing callback nor the frame is still
            // awaited.
            if (pendingPlayingTransitionId < 0 && pendingFrameTransitionId < 0) {
                startInFlightTransitionId = -1;
            }
        }

        /** Releases the current control and starts a freshly prepared one for the given transition. */
        private void rebuildControlForStart(long operationTransitionId) {
            // The old control loses its listener before release, and the generation changes in
            // createConfiguredControl, so both routes block its callbacks.
            PlayerControl superseded = control;
            if (superseded != null) {
                superseded.setListener(null);
                superseded.release();
            }
            readyToSwap = false;
            readyTransitionId = -1;
            preparedNs = 0;
            firstFrameNs = 0;
            lastTimeUpdateNs = 0;
            pendingPlayingTransitionId = -1;
            pendingPausedTransitionId = -1;
            pendingFrameTransitionId = -1;
            startInFlightTransitionId = -1;
            preloadInProgress = false;
            preloadFrameTransitionId = -1;
            bufferedAheadMs = -1;
            visibleFrameEmittedTransitionId = -1;
            // Timing restarts for the new control, so metrics describe the rebuilt player rather
            // than the replaced one.
            prepareStartedNs = System.nanoTime();
            createConfiguredControl();
            control.prepare();
            armStartOperation(operationTransitionId);
            // Order matters: arming before start() ensures the first playing and frame callbacks
            // find their transition ids set.
            control.start();
        }

        private void createConfiguredControl() {
            // The generation is raised before the listener is built, so the new listener carries
            // the only value that accepts() will pass.
            long generation = ++controlGeneration;
            PlayerControl created = controlFactory.create();
            control = created;
            created.setListener(new GenerationListener(generation));
            created.setAdaptive(adaptive);
            created.setUrl(sourceUrl);
            created.setMute(configuredMuted);
            created.setSpeed(configuredSpeed);
            // The saved position becomes the start time, so the rebuilt control resumes from the
            // last tracked position or the preload start.
            created.setStartTime(configuredPositionMs);
            if (surfaceLayout != null) {
                created.setSurfaceLayout(surfaceLayout, surfaceFrame);
            }
            // Visibility follows the backend's current display state, so a rebuild during a hidden
            // preload stays hidden.
            created.setVisible(displayVisible);
        }

        private boolean accepts(long generation) {
            // All three conditions must hold: not released, a current generation, and a live
            // control.
            return !released && generation == controlGeneration && control != null;
        }

        /** Completes a hidden preload once its first frame has arrived. */
        private boolean completePreloadIfBuffered(long positionMs) {
            // Completes only during a hidden preload that has a recorded first frame.
            // Buffered-ahead is measured once here: buffered 5200 at position 1200 gives 4000, and
            // a negative result is stored as 0.
            if (!preloadInProgress
                    || displayVisible
                    || preloadFrameTransitionId < 0) return false;
            long bufferedPositionMs = control.getBufferedPosition();
            long playableAheadMs =
                bufferedPositionMs - Math.max(0, positionMs);
            bufferedAheadMs = Math.max(0, playableAheadMs);
            preloadInProgress = false;
            long frameTransitionId = preloadFrameTransitionId;
            preloadFrameTransitionId = -1;
            // Rewinds the tracked position so a later reveal or rebuild starts where the preload
            // began.
            configuredPositionMs = preloadStartPositionMs;
            markReadyAndPause(frameTransitionId);
            emitFrame(false, frameTransitionId);
            return true;
        }

        private void markReadyAndPause(long frameTransitionId) {
            // Readiness is tied to the frame's transition, and the pending paused callback is
            // armed for the same id.
            readyToSwap = true;
            readyTransitionId = frameTransitionId;
            pendingPlayingTransitionId = -1;
            startInFlightTransitionId = -1;
            pendingPausedTransitionId = frameTransitionId;
            control.pause();
        }

        private static long boundedPreloadBufferMs(long requestedMs) {
            // Requests below the minimum use the default instead of the minimum.
            if (requestedMs < MIN_PRELOAD_BUFFER_MS) return DEFAULT_PRELOAD_BUFFER_MS;
            return Math.min(requestedMs, MAX_PRELOAD_BUFFER_MS);
        }

        private void abandonPreload() {
            // Clears every preload and readiness marker without touching the control itself.
            preloadInProgress = false;
            preloadFrameTransitionId = -1;
            readyToSwap = false;
            readyTransitionId = -1;
            bufferedAheadMs = -1;
        }

        /** Validates SDK callback ownership before any state reaches the bridge. */
        private final class GenerationListener implements PlayerControl.Listener {
            /**
             * Fixed at construction; compared with controlGeneration on every callback.
             */
            private final long generation;

            GenerationListener(long generation) {
                this.generation = generation;
            }

            @Override public void onQuality(
                int qualityVideoWidth,
                int qualityVideoHeight,
                int qualityBitrateBps,
                int qualityTrackIndex
            ) {
                if (!accepts(generation)) return;
                // Negative sizes and bitrates are clamped to 0; the track index is stored as
                // reported.
                videoWidth = Math.max(0, qualityVideoWidth);
                videoHeight = Math.max(0, qualityVideoHeight);
                bitrateBps = Math.max(0, qualityBitrateBps);
                trackIndex = qualityTrackIndex;
                // Quality events use the current transitionId rather than a confirmed one, and are
                // skipped before prepare.
                if (token != null) {
                    eventSink.onEvent(new BackendEvent(
                        token, transitionId, "qualityChanged", null, false, audioLeaseId,
                        -1, -1, metrics(), null, null
                    ));
                }
            }
            @Override public void onPrepared(long durationMs) {
                // Each callback forwards with this listener's generation, so the owning method can
                // reject it once the control is replaced.
                RealBackend.this.onPrepared(generation, durationMs);
            }
            @Override public void onFirstFrame() {
                RealBackend.this.onFirstFrame(generation);
            }
            @Override public void onPlaying() {
                RealBackend.this.onPlaying(generation);
            }
            @Override public void onPaused() {
                RealBackend.this.onPaused(generation);
            }
            @Override public void onBufferingStart() {
                RealBackend.this.onBufferingStart(generation);
            }
            @Override public void onBufferingEnd() {
                RealBackend.this.onBufferingEnd(generation);
            }
            @Override public void onEnded() {
                RealBackend.this.onEnded(generation);
            }
            @Override public void onTimeUpdate(long positionMs, long durationMs) {
                RealBackend.this.onTimeUpdate(generation, positionMs, durationMs);
            }
            @Override public void onError(String errorCode, boolean retryable) {
                RealBackend.this.onError(generation, errorCode, retryable);
            }
        }
    }
}
