/*
 * Runs one bounded viewer session that plays a live stream into a TextureView laid over a WebView,
 * driven by JSON requests from the page. A watchStart records session state and a policy
 * generation. refresh then fetches a grant on a single background thread and handles the result on
 * the main thread, preparing the player once authorized and polling again every three seconds.
 * Player, surface and HTTP callbacks capture the generations current when they were created, and
 * do nothing after stop or a newer player moves them on. stop tears down in a fixed order and
 * reports through a page event and any pending start callback.
 */
package com.chat.base.live;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.AliPlayerGlobalSettings;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.PlayerScene;
import com.aliyun.player.source.UrlSource;
import com.cicada.player.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The volatile fields are the ones the video-rendered callback reads directly on the player's
 * thread; the other player callbacks post to the main handler before touching state.
 */
final class LiveMinimalSdkReference {
    private final Activity activity;
    private final WebView web;
    private final FrameLayout host;
    /**
     * Checked on every request, inside every generation check in current, and before each page
     * event; a false result during a run stops it with TRUST_OR_ACCOUNT_CHANGED.
     */
    private final BooleanSupplier trusted;
    private final AudioManager audio;
    /**
     * The poll and watchdog timers, grant results and most player callbacks are posted here, so
     * their state changes happen on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One background thread runs grant fetches one at a time; close shuts it down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final LiveMinimalSdkPolicy policy = new LiveMinimalSdkPolicy();
    private final LiveMinimalSdkObservation frames = new LiveMinimalSdkObservation();

    private TextureView texture;
    private AudioManager.OnAudioFocusChangeListener audioListener;
    private boolean audioOwned;
    private boolean muted;
    private boolean closed;
    private String viewerId;
    private String sessionId;
    private String endpoint;
    private String bearer;
    /**
     * Session generation returned by policy.begin; captured copies are checked through current so
     * that work belonging to an earlier run is ignored.
     */
    private volatile long generation;
    /**
     * The in-flight grant fetch; its result is handled only while this still refers to that same
     * request, and stop cancels it.
     */
    private LiveViewerHttp.Request request;
    /**
     * Monotonic time at which the watchdog writes its next non-critical SAMPLE record.
     */
    private long nextSample;
    /**
     * Callback of the watchStart request, held until preparePlayer answers PREPARING or stop
     * answers with the stop reason; whichever runs first clears it, so the start gets one answer.
     */
    private LiveMediaController.Response startCallback;
    /**
     * Incremented on each watchStart and never reset, so log records and diagnostics from separate
     * runs can be told apart.
     */
    private long runOrdinal;
    private long runStartedUtcMs;
    private long runStartedMonotonicMs;
    private long eventOrdinal;
    /**
     * Per-run budgets for observe: at most 64 critical records and 200 sample records.
     */
    private int criticalRows;
    private int rows;
    /**
     * Normalized reason of the latest stop, used in events, replies and logs; reset to NONE at
     * each start.
     */
    private String whoStopped = "NONE";
    /**
     * Outcome of the latest grant fetch: HTTP_OK, the failure code, or INVALID_GRANT.
     */
    private String lastAuth = "NONE";
    private int loading;
    private int sdkError;
    /**
     * At most eight processed demuxer traces for the diagnostics reply; cleared at start and at
     * stop.
     */
    private final List<String> privateTraces = new ArrayList<>();
    private long textureUpdates;
    private long lastTexture;
    private SurfaceTexture currentTexture;
    private volatile Surface renderSurface;
    private volatile AliPlayer player;
    /**
     * Both counters only increase: each new player and each new surface texture takes the next
     * value, and stop bumps both.
     */
    private volatile long playerGeneration;
    private volatile long surfaceGeneration;
    /**
     * Gate for the render counter: frames count only after a grant is authorized and before the
     * deadline computed from policy.remaining at that moment.
     */
    private volatile boolean frameAuthorized;
    private volatile long frameDeadline;
    /**
     * Frame as fractions of the WebView's size; until a layout call, width is 1.0 and height 0.6.
     * position multiplies them by the WebView's pixel size.
     */
    private double x;
    private double y;
    private double width = 1.0;
    private double height = 0.6;

    LiveMinimalSdkReference(Activity activity, WebView web, FrameLayout host, BooleanSupplier trusted) {
        this.activity = activity;
        this.web = web;
        this.host = host;
        this.trusted = trusted;
        // May be null; every use checks, and without it audio focus is neither requested nor
        // checked.
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * A run counts as active from watchStart until stop clears viewerId.
     */
    boolean active() { return viewerId != null; }

    /**
     * Every path replies once through this callback except a successful watchStart, whose reply is
     * left to preparePlayer or stop.
     */
    void request(JSONObject value, LiveMediaController.Response callback, boolean publishing) {
        String id = value.optString("viewerId");
        String action = value.optString("action");
        try {
            // Trust is checked first, so even a status query from an untrusted page fails with
            // UNTRUSTED_LIVE_ENTRY.
            if (!trusted.getAsBoolean()) throw new IllegalStateException("UNTRUSTED_LIVE_ENTRY");
            if (!LiveViewerPolicy.validId(id)) throw new IllegalArgumentException("INVALID_VIEWER");
            if ("watchStart".equals(action)) {
                // Only one viewer at a time, and none while publishing.
                if (publishing || active()) throw new IllegalStateException("LIVE_BUSY");
                if (!LiveMinimalSdkPolicy.enabled(value.opt("minimalSdkReference"))) throw new IllegalArgumentException("INVALID_REQUEST");
                // After close, this instance refuses every new run.
                if (closed) throw new IllegalStateException("RTS_UNAVAILABLE");
                long duration = LiveMinimalSdkPolicy.duration(value.has("referenceDurationMs") ? value.opt("referenceDurationMs") : null);
                String session = value.optString("sessionId");
                String token = value.optString("accessToken");
                // The endpoint is built from the page's current URL, the requested API origin, the
                // session and the token; a null result rejects the request.
                String url = LiveViewerPolicy.endpoint(web.getUrl(), value.optString("apiOrigin"), session, token);
                if (url == null) throw new IllegalArgumentException("INVALID_VIEWER_SOURCE");
                // Refuses to start while the audio mode is not normal, for example during a call.
                if (audio != null && audio.getMode() != AudioManager.MODE_NORMAL) throw new IllegalStateException("AUDIO_IN_USE");
                // The frame is validated before any session state is written, so an INVALID_FRAME
                // leaves the instance inactive.
                layout(value.optJSONObject("frame"));
                generation = policy.begin(id, session, SystemClock.elapsedRealtime(), duration);
                viewerId = id;
                sessionId = session;
                endpoint = url;
                bearer = token;
                muted = value.optBoolean("muted");
                startCallback = callback;
                // Per-run counters and records are reset here; runOrdinal keeps counting up across
                // runs.
                runOrdinal += 1L;
                criticalRows = 0;
                rows = 0;
                eventOrdinal = 0L;
                whoStopped = "NONE";
                lastAuth = "NONE";
                loading = 0;
                sdkError = 0;
                runStartedUtcMs = System.currentTimeMillis();
                runStartedMonotonicMs = SystemClock.elapsedRealtime();
                privateTraces.clear();
                try {
                    // Removes any trace file left in app storage; a failure to delete is ignored.
                    new File(activity.getFilesDir(), "minimal-sdk-reference-traces.txt").delete();
                } catch (Exception ignored) {
                }
                nextSample = SystemClock.elapsedRealtime() + policy.samplePeriod();
                // Frames are not counted until the first grant is authorized.
                frameAuthorized = false;
                emit("AUTHORIZING", "OK");
                // The watchdog and the first grant fetch start together; the start reply waits for
                // preparePlayer or stop.
                main.post(watchdog);
                refresh();
                return;
            }
            // Other actions must name the current viewer and pass current, which can itself stop
            // an expired or untrusted run; either failure answers STALE_VIEWER with state STOPPED.
            if (!policy.matches(id)) {
                reply(callback, id, false, "STALE_VIEWER", "STOPPED");
                return;
            }
            if (!current(generation)) {
                reply(callback, id, false, "STALE_VIEWER", "STOPPED");
                return;
            }
            if ("watchStop".equals(action)) {
                // stop answers any still-pending start callback with USER_RECEIVER_STOP; this
                // request then gets its own STOPPED reply.
                stop("USER_RECEIVER_STOP");
                reply(callback, id, true, "STOPPED", "STOPPED");
                return;
            } else if ("watchStatus".equals(action)) {
                // Only a literal JSON true asks for diagnostics; any other value gets the plain
                // status reply.
                if (Boolean.TRUE.equals(value.opt("referenceDiagnostics"))) {
                    replyDiagnostics(callback, id);
                } else {
                    reply(callback, id, true, "OK", policy.state());
                }
                return;
            } else if ("watchMute".equals(action)) {
                muted = value.optBoolean("muted");
                // The mute flag is kept even before a player exists; preparePlayer applies it when
                // the player is created.
                if (player != null) player.setMute(muted);
            } else if ("watchLayout".equals(action)) {
                layout(value.optJSONObject("frame"));
            } else {
                throw new IllegalArgumentException("UNKNOWN_ACTION");
            }
            reply(callback, id, true, "OK", policy.state());
        } catch (Throwable error) {
            // Only the listed codes reach the page; any other message, including null or the text
            // of a library exception, becomes INVALID_REQUEST.
            String code = error.getMessage();
            if (!Arrays.asList("UNTRUSTED_LIVE_ENTRY", "INVALID_VIEWER", "LIVE_BUSY", "INVALID_REQUEST", "RTS_UNAVAILABLE", "INVALID_REFERENCE_DURATION", "INVALID_VIEWER_SOURCE", "AUDIO_IN_USE", "INVALID_FRAME", "UNKNOWN_ACTION").contains(code)) {
                code = "INVALID_REQUEST";
            }
            reply(callback, id, false, code, policy.state());
        }
    }

    /**
     * Checks the captured generation against the policy, then trust, then the time bound. The last
     * two call stop, so a false result may mean the run has just ended.
     */
    private boolean current(long gen) {
        if (!policy.current(gen)) return false;
        if (!trusted.getAsBoolean()) {
            stop("TRUST_OR_ACCOUNT_CHANGED");
            return false;
        }
        if (policy.expired(SystemClock.elapsedRealtime())) {
            stop(policy.stopReason(SystemClock.elapsedRealtime()));
            return false;
        }
        return true;
    }

    /**
     * Does nothing if the generation is stale or policy.beginRefresh refuses. url, token and
     * pending are copied into locals, so the background task never reads fields that the main
     * thread changes.
     */
    private void refresh() {
        if (!current(generation) || !policy.beginRefresh()) return;
        long gen = generation;
        String url = endpoint;
        String token = bearer;
        LiveViewerHttp.Request pending = new LiveViewerHttp.Request();
        request = pending;
        network.execute(() -> {
            JSONObject result = null;
            String code = null;
            try {
                // LiveViewerHttp.Failure carries its own code; any other exception, including an
                // unparsable body, becomes NETWORK_UNAVAILABLE.
                result = new JSONObject(LiveViewerHttp.get(url, token, pending));
            } catch (LiveViewerHttp.Failure failure) {
                code = failure.code;
            } catch (Exception failure) {
                code = "NETWORK_UNAVAILABLE";
            }
            JSONObject value = result;
            String failureCode = code;
            main.post(() -> {
                // The result is dropped if stop cleared or replaced the request, or the session
                // generation has moved on.
                if (request != pending || !current(gen)) return;
                request = null;
                lastAuth = failureCode == null ? "HTTP_OK" : failureCode;
                if (failureCode != null) {
                    policy.refreshFailed(gen);
                    observe(true, "AUTH_RESULT");
                    // Network loss and media-not-ready are retried by the three-second poll; any
                    // other failure code ends the run as AUTH_REVOKED.
                    if ("NETWORK_UNAVAILABLE".equals(failureCode) || "MEDIA_NOT_READY".equals(failureCode)) {
                        schedulePoll();
                    } else {
                        stop("AUTH_REVOKED");
                    }
                    return;
                }
                try {
                    // A grant is accepted only if simulation is exactly false, expiresAt is a
                    // finite whole JSON number, and validGrant accepts the session, stream URLs
                    // and expiry. For example, expiresAt 1.5 fails the floor check, and a string
                    // expiresAt fails the Number check before getLong could convert it.
                    Object epoch = value == null ? null : value.opt("expiresAt");
                    double exact = epoch instanceof Number ? ((Number) epoch).doubleValue() : Double.NaN;
                    if (value == null || !Boolean.FALSE.equals(value.opt("simulation"))
                        || !Double.isFinite(exact) || Math.floor(exact) != exact
                        || !LiveViewerPolicy.validGrant(sessionId, value.optString("sessionId"),
                            value.optString("rts"), value.optString("hls"), value.getLong("expiresAt"),
                            System.currentTimeMillis(), false)) {
                        lastAuth = "INVALID_GRANT";
                        stop("AUTH_REVOKED");
                        return;
                    }
                    // authorize reports whether a player should be built now; preparePlayer also
                    // returns early if one already exists.
                    boolean prepare = policy.authorize(gen, value.getString("rts"), value.getLong("expiresAt"), System.currentTimeMillis(), SystemClock.elapsedRealtime());
                    // Rendered frames count only within the authorization time that
                    // policy.remaining reports at this moment.
                    frameDeadline = SystemClock.elapsedRealtime() + policy.remaining(SystemClock.elapsedRealtime());
                    frameAuthorized = true;
                    if (prepare) preparePlayer(gen);
                    // preparePlayer may have stopped the run, for example when audio focus is
                    // denied, so polling resumes only if the generation is still current.
                    if (policy.current(gen)) schedulePoll();
                } catch (Throwable failure) {
                    // Any exception while reading or applying the grant ends the run as
                    // RTS_UNAVAILABLE.
                    stop("RTS_UNAVAILABLE");
                }
            });
        });
    }

    /**
     * Removing first keeps at most one poll pending, and nothing is scheduled once stop has
     * cleared the viewer.
     */
    private void schedulePoll() {
        main.removeCallbacks(poll);
        if (active()) main.postDelayed(poll, 3000L);
    }

    /**
     * Builds the player once per run: it takes audio focus, configures the SDK for live playback,
     * attaches a TextureView to host and starts preparation, then answers the pending start
     * callback with PREPARING.
     */
    private void preparePlayer(long gen) {
        if (player != null || !current(gen)) return;
        if (audio != null) {
            // A focus loss (negative change) stops the run, but only while focus is still held and
            // the generation captured here is still current.
            audioListener = change -> {
                if (change < 0) main.post(() -> {
                    if (audioOwned && policy.current(gen)) stop("AUDIO_INTERRUPTED");
                });
            };
            // Focus is requested before the player exists, so a denial stops the run with no
            // player to release.
            if (audio.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                stop("AUDIO_IN_USE");
                return;
            }
            audioOwned = true;
        }
        AliPlayerGlobalSettings.setOption(6, 0);
        // The SDK's own logging is silenced; observe writes its own records instead.
        Logger.getInstance(activity).enableConsoleLog(false);
        Logger.getInstance(activity).setLogLevel(Logger.LogLevel.AF_LOG_LEVEL_NONE);
        AliPlayer aliPlayer = AliPlayerFactory.createAliPlayer(activity.getApplicationContext());
        player = aliPlayer;
        // Each player gets its own generation. Callbacks capture playerGen and are ignored once
        // stop or a later player moves it on.
        long playerGen = ++playerGeneration;
        aliPlayer.setPlayerScene(PlayerScene.RTS_LIVE);
        PlayerConfig config = aliPlayer.getConfig();
        // These values are also written as constants into every observe record (maxDelay,
        // startBuffer, highBuffer, retry, timeout, cache), so the two must change together.
        config.mMaxDelayTime = 1000;
        config.mStartBufferDuration = 10;
        config.mHighBufferDuration = 10;
        config.mNetworkRetryCount = 0;
        config.mNetworkTimeout = 5000;
        config.mEnableLocalCache = false;
        aliPlayer.setConfig(config);
        aliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
        aliPlayer.setMute(muted);

        // A fresh view for each player; the listeners compare texture against this view, so events
        // from another view are ignored.
        TextureView view = new TextureView(activity);
        texture = view;
        view.setKeepScreenOn(true);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                if (!playerCurrent(gen, playerGen, aliPlayer) || texture != view) return;
                // A new surface takes the next surface generation and resets the frame counters to
                // the new generation triple; any earlier Surface is released before the new one
                // goes to the player.
                long surface = ++surfaceGeneration;
                frames.reset(gen, playerGen, surface);
                if (renderSurface != null) renderSurface.release();
                Surface sdkSurface = new Surface(surfaceTexture);
                currentTexture = surfaceTexture;
                renderSurface = sdkSurface;
                aliPlayer.setSurface(sdkSurface);
                // Runs without posting to main, so it reads only volatile fields, and counts a
                // frame only while authorization, deadline, every generation and the player and
                // surface identities all still match.
                aliPlayer.setOnVideoRenderedListener((timeMs, pts) -> {
                    if (frameAuthorized
                        && SystemClock.elapsedRealtime() < frameDeadline
                        && generation == gen
                        && playerGeneration == playerGen
                        && surfaceGeneration == surface
                        && player == aliPlayer && renderSurface == sdkSurface) {
                        frames.render(gen, playerGen, surface, timeMs, pts, SystemClock.elapsedRealtime());
                    }
                });
                observe(true, "SURFACE_AVAILABLE");
            }
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // A size change is forwarded only for the current player, view and texture.
                if (playerCurrent(gen, playerGen, aliPlayer) && texture == view && currentTexture == surfaceTexture) aliPlayer.surfaceChanged();
            }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Losing the current surface ends the run; returning true lets the view release
                // the SurfaceTexture itself.
                if (playerCurrent(gen, playerGen, aliPlayer) && texture == view && currentTexture == surfaceTexture) stop("SURFACE_DESTROYED");
                return true;
            }
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                // Feeds the textureCount and textureGap fields of each observe record.
                if (playerCurrent(gen, playerGen, aliPlayer) && texture == view && currentTexture == surfaceTexture && renderSurface != null) {
                    textureUpdates += 1L;
                    lastTexture = SystemClock.elapsedRealtime();
                }
            }
        });
        aliPlayer.setOnPreparedListener(() -> main.post(() -> {
            if (playerCurrent(gen, playerGen, aliPlayer)) {
                observe(true, "SDK_PREPARED");
                // Playback starts only after preparation, and only for the player that is still
                // current.
                aliPlayer.start();
            }
        }));
        aliPlayer.setOnRenderingStartListener(() -> main.post(() -> {
            // PLAYING is emitted only when policy.rendered accepts this generation.
            if (playerCurrent(gen, playerGen, aliPlayer) && policy.rendered(gen)) {
                observe(true, "SDK_RENDERING_START");
                emit("PLAYING", "OK");
            }
        }));
        aliPlayer.setOnErrorListener(error -> main.post(() -> {
            if (playerCurrent(gen, playerGen, aliPlayer)) {
                // The SDK error code is kept for log records and diagnostics before the run stops.
                sdkError = error.getCode().getValue();
                stop("SDK_ERROR");
            }
        }));
        aliPlayer.setOnCompletionListener(() -> main.post(() -> { if (playerCurrent(gen, playerGen, aliPlayer)) stop("SDK_COMPLETION"); }));
        aliPlayer.setOnStateChangedListener(value -> main.post(() -> { if (playerCurrent(gen, playerGen, aliPlayer)) observe(true, "SDK_STATE"); }));
        aliPlayer.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
            public void onLoadingBegin() { main.post(() -> { if (playerCurrent(gen, playerGen, aliPlayer)) { loading = 1; observe(true, "SDK_LOADING_BEGIN"); } }); }
            public void onLoadingProgress(int value, float speed) {}
            public void onLoadingEnd() { main.post(() -> { if (playerCurrent(gen, playerGen, aliPlayer)) { loading = 0; observe(true, "SDK_LOADING_END"); } }); }
        });
        aliPlayer.setOnInfoListener(info -> main.post(() -> {
            if (playerCurrent(gen, playerGen, aliPlayer)) {
                // Demuxer trace info is stored for diagnostics in processed form.
                if (info.getCode() == InfoCode.DemuxerTraceID) privateTrace(info.getExtraMsg());
                observe(true, "SDK_INFO_" + info.getCode().getValue());
            }
        }));
        // The view is attached first, so position can apply the current frame fractions to it.
        host.addView(view);
        position();
        UrlSource source = new UrlSource();
        // The source URL is read from the policy after authorize was given the grant's rts URL.
        source.setUri(policy.url());
        aliPlayer.setDataSource(source);
        aliPlayer.prepare();
        observe(true, "SDK_PREPARING");
        emit("PREPARING", "OK");
        // The start callback is answered here; stop then finds null and sends it nothing more.
        LiveMediaController.Response callback = startCallback;
        startCallback = null;
        reply(callback, viewerId, true, "PREPARING", policy.state());
    }

    /**
     * A player callback counts only while its player is still installed, no newer player
     * generation exists, and the session generation passes current, which may itself stop the run.
     */
    private boolean playerCurrent(long gen, long playerGen, AliPlayer aliPlayer) {
        return player == aliPlayer && playerGen == playerGeneration && current(gen);
    }

    /**
     * Returns at once when no run is active, so a second or late stop does nothing.
     */
    void stop(String reason) {
        if (!active()) return;
        // Aliases and unknown reasons are normalized: USER_STOP becomes USER_RECEIVER_STOP, and
        // any unlisted string becomes EXTERNAL_STOP.
        whoStopped = stopReason(reason);
        frameAuthorized = false;
        // Logged before teardown, so the STOP record still shows the player and frame values.
        observe(true, "STOP");
        String old = viewerId;
        LiveMediaController.Response callback = startCallback;
        startCallback = null;
        policy.stop();
        // Cancelling the timers and the HTTP request keeps queued polls, the watchdog and a late
        // grant result from acting on this run.
        main.removeCallbacks(poll);
        main.removeCallbacks(watchdog);
        if (request != null) {
            request.cancel();
            request = null;
        }
        // Bumping both generations before release makes every callback already posted with the old
        // playerGen or surface value fail its checks.
        playerGeneration += 1L;
        surfaceGeneration += 1L;
        frames.reset(generation, playerGeneration, surfaceGeneration);
        AliPlayer releasing = player;
        player = null;
        if (releasing != null) {
            try {
                // Listeners are detached first, then the player is stopped, unbound from the
                // surface and released; each step ignores its own failure so that later steps
                // still run.
                releasing.setOnPreparedListener(null);
                releasing.setOnRenderingStartListener(null);
                releasing.setOnVideoRenderedListener(null);
                releasing.setOnErrorListener(null);
                releasing.setOnCompletionListener(null);
                releasing.setOnInfoListener(null);
                releasing.setOnStateChangedListener(null);
                releasing.setOnLoadingStatusListener(null);
            } catch (Throwable ignored) {}
            try { releasing.stop(); } catch (Throwable ignored) {}
            try { releasing.setSurface(null); } catch (Throwable ignored) {}
            try { releasing.release(); } catch (Throwable ignored) {}
        }
        // The view is detached before its Surface is released.
        if (texture != null) {
            texture.setSurfaceTextureListener(null);
            texture.setKeepScreenOn(false);
            host.removeView(texture);
            texture = null;
        }
        if (renderSurface != null) {
            renderSurface.release();
            renderSurface = null;
        }
        currentTexture = null;
        // Focus is abandoned only if it was granted.
        if (audioOwned && audio != null) audio.abandonAudioFocus(audioListener);
        audioOwned = false;
        // The STOPPED event goes out while viewerId and sessionId are still set, so the page can
        // match it to its run.
        emit("STOPPED", whoStopped);
        // Clearing viewerId makes active false, which ends the run for every later check.
        bearer = null;
        endpoint = null;
        sessionId = null;
        viewerId = null;
        textureUpdates = 0L;
        lastTexture = 0L;
        privateTraces.clear();
        // A still-pending watchStart is answered with failure, using the viewer id saved before
        // clearing.
        reply(callback, old, false, whoStopped, "STOPPED");
    }

    /**
     * Runs once: stops any run as PAGE_NAVIGATION and shuts down the network thread, which
     * attempts to interrupt a fetch in progress.
     */
    void close() {
        if (closed) return;
        closed = true;
        stop("PAGE_NAVIGATION");
        network.shutdownNow();
    }

    /**
     * Each poll is one refresh; the refresh result handler schedules the next poll.
     */
    private final Runnable poll = this::refresh;
    /**
     * Reruns every 200 ms, or sooner when less authorization time remains (150 ms left gives a 150
     * ms delay). Its current call lets the time bound stop an otherwise idle run.
     */
    private final Runnable watchdog = new Runnable() {
        public void run() {
            if (!current(generation)) return;
            long now = SystemClock.elapsedRealtime();
            if (now >= nextSample) {
                observe(false, "SAMPLE");
                nextSample = now + policy.samplePeriod();
            }
            main.postDelayed(this, Math.min(200L, policy.remaining(now)));
        }
    };

    /**
     * Maps page-side aliases to internal reasons and passes listed reasons through unchanged; for
     * example PAGE_CLOSED becomes PAGE_NAVIGATION.
     */
    private static String stopReason(String value) {
        if ("USER_STOP".equals(value)) return "USER_RECEIVER_STOP";
        if ("APP_BACKGROUNDED".equals(value)) return "APP_BACKGROUND";
        if ("ACCOUNT_OR_PAGE_CHANGED".equals(value)) return "TRUST_OR_ACCOUNT_CHANGED";
        if ("PAGE_CLOSED".equals(value)) return "PAGE_NAVIGATION";
        return Arrays.asList("USER_RECEIVER_STOP", "AUTH_REVOKED", "AUTH_EXPIRED", "TRUST_OR_ACCOUNT_CHANGED",
            "PAGE_NAVIGATION", "APP_BACKGROUND", "SURFACE_DESTROYED", "SDK_ERROR", "SDK_COMPLETION",
            "BOUND_180S_REACHED", "BOUND_DURATION_REACHED", "AUDIO_INTERRUPTED", "AUDIO_IN_USE",
            "PUBLISHER_START", "PREPARATION_START", "RTS_UNAVAILABLE").contains(value) ? value : "EXTERNAL_STOP";
    }

    /**
     * Keeps at most eight traces; a null from LiveMinimalSdkObservation.privateTrace is dropped.
     */
    private void privateTrace(String message) {
        String trace = LiveMinimalSdkObservation.privateTrace(message);
        if (trace != null && privateTraces.size() < 8) privateTraces.add(trace);
    }

    /**
     * Surface and frame counts are included only while a texture and a Surface are bound; snapshot
     * index 0 is the render count, and 3, 4 and 5 are the forward, repeated and regressed PTS
     * counts that observe also logs.
     */
    private void replyDiagnostics(LiveMediaController.Response callback, String id) {
        if (callback == null) return;
        try {
            JSONArray traces = new JSONArray();
            for (String trace : privateTraces) traces.put(trace);
            JSONObject diagnostics = new JSONObject()
                .put("runOrdinal", runOrdinal)
                .put("runStartedUtcMs", runStartedUtcMs)
                .put("runStartedMonotonicMs", runStartedMonotonicMs)
                .put("demuxerTraceIds", traces);
            diagnostics.put("elapsedMs", policy.elapsed(SystemClock.elapsedRealtime()))
                .put("currentPlayer", player == null ? 0 : 1)
                .put("lastError", sdkError)
                .put("stopReason", whoStopped);
            if (currentTexture != null && renderSurface != null) {
                long[] cached = frames.snapshot();
                diagnostics.put("surfaceGeneration", surfaceGeneration)
                    .put("renderCount", cached[0])
                    .put("forwardPtsCount", cached[3])
                    .put("repeatedPtsCount", cached[4])
                    .put("regressedPtsCount", cached[5])
                    .put("textureCount", textureUpdates);
            }
            callback.onCallBack(new JSONObject()
                .put("protocolVersion", 1).put("kind", "viewer").put("minimalSdkReference", true)
                .put("viewerId", id).put("success", true).put("code", "OK").put("state", policy.state())
                .put("referenceDiagnostics", diagnostics).toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes one key=value log line. Critical events may use 63 rows and STOP alone the 64th, so
     * the final record is written even after earlier events used their budget; samples have a
     * separate cap of 200 rows.
     */
    private void observe(boolean critical, String event) {
        if (critical) {
            // One critical row stays reserved for the final STOP record.
            if (criticalRows >= ("STOP".equals(event) ? 64 : 63)) return;
            criticalRows++;
        } else {
            if (rows >= 200) return;
            rows++;
        }
        long now = SystemClock.elapsedRealtime();
        long exposure = now;
        long[] snapshot = frames.snapshot();
        AliPlayer aliPlayer = player;
        try {
            // forwardGap and textureGap print -1 until a forward frame or a texture update has
            // been seen, and otherwise the milliseconds since the last one.
            StringBuilder record = new StringBuilder()
                .append("v=1 run=").append(runOrdinal)
                .append(" event=").append(++eventOrdinal)
                .append(" type=").append(event)
                .append(" mono=").append(exposure)
                .append(" utc=").append(System.currentTimeMillis())
                .append(" elapsed=").append(policy.elapsed(exposure))
                .append(" vg=").append(generation)
                .append(" pg=").append(playerGeneration)
                .append(" sg=").append(surfaceGeneration)
                .append(" auth=").append(policy.remaining(exposure))
                .append(" grant=").append(policy.grantRemaining(exposure))
                .append(" http=").append(lastAuth)
                .append(" state=").append(policy.state())
                .append(" stop=").append(whoStopped)
                .append(" renderer=TextureView")
                .append(" maxDelay=").append(1000L)
                .append(" startBuffer=").append(10L)
                .append(" highBuffer=").append(10L)
                .append(" retry=").append(0L)
                .append(" timeout=").append(5000L)
                .append(" cache=").append(0L)
                .append(" hw=SDK_DEFAULT")
                .append(" renderCount=").append(snapshot[0])
                .append(" timeMsRaw=").append(snapshot[1])
                .append(" ptsRaw=").append(snapshot[2])
                .append(" forward=").append(snapshot[3])
                .append(" repeat=").append(snapshot[4])
                .append(" regress=").append(snapshot[5])
                .append(" forwardGap=").append(snapshot[6] == 0L ? -1L : exposure - snapshot[6])
                .append(" textureCount=").append(textureUpdates)
                .append(" textureGap=").append(lastTexture == 0L ? -1L : exposure - lastTexture)
                .append(" loading=").append(loading)
                .append(" error=").append(sdkError);
            // Player fields are read only when a player exists; an exception from any SDK getter
            // drops the whole record.
            if (aliPlayer == null) {
                record.append(" player=none");
            } else {
                record.append(" player=").append(LiveMinimalSdkObservation.protocol(aliPlayer.getPlayerName()))
                    .append(" posRaw=").append(aliPlayer.getCurrentPosition())
                    .append(" bufferedRaw=").append(aliPlayer.getBufferedPosition())
                    .append(" fps=").append(metric(aliPlayer.getOption(IPlayer.Option.RenderFPS)))
                    .append(" bitrate=").append(metric(aliPlayer.getOption(IPlayer.Option.DownloadBitrate)))
                    .append(" w=").append(aliPlayer.getVideoWidth())
                    .append(" h=").append(aliPlayer.getVideoHeight())
                    .append(" rotation=").append(aliPlayer.getVideoRotation())
                    .append(" sdkState=").append(aliPlayer.getPlayerStatus());
            }
            Log.i("LiveMinimalSdkNumeric", record.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns an SDK option value into a whole number clamped to -1..1e9; for example 29.6 becomes
     * 30, and NaN or a non-number becomes -1.
     */
    private static long metric(Object value) {
        if (!(value instanceof Number)) return -1L;
        double numeric = ((Number) value).doubleValue();
        return Double.isFinite(numeric) ? Math.round(Math.max(-1d, Math.min(1_000_000_000d, numeric))) : -1L;
    }

    /**
     * Accepts finite x in [-2,2], y in [-4,4], width in (0,2] and height in (0,4]; a missing key
     * reads as NaN. Anything else throws INVALID_FRAME and keeps the current frame.
     */
    private void layout(JSONObject frame) {
        if (frame == null) throw new IllegalArgumentException("INVALID_FRAME");
        double newX = frame.optDouble("x");
        double newY = frame.optDouble("y");
        double newWidth = frame.optDouble("width");
        double newHeight = frame.optDouble("height");
        if (!Double.isFinite(newX) || !Double.isFinite(newY) || !Double.isFinite(newWidth)
            || !Double.isFinite(newHeight) || newX < -2d || newX > 2d || newY < -4d || newY > 4d
            || newWidth <= 0d || newWidth > 2d || newHeight <= 0d || newHeight > 4d) {
            throw new IllegalArgumentException("INVALID_FRAME");
        }
        x = newX;
        y = newY;
        width = newWidth;
        height = newHeight;
        position();
    }

    /**
     * Converts the fractions to pixels of the WebView's current size: a 1080x1920 WebView with
     * width 1.0, height 0.6 and x, y of 0 gives a 1080x1152 view at margins 0,0. Does nothing
     * until the view exists.
     */
    private void position() {
        if (texture == null) return;
        int viewWidth = Math.max(1, (int) (web.getWidth() * width));
        int viewHeight = Math.max(1, (int) (web.getHeight() * height));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        params.leftMargin = (int) (web.getWidth() * x);
        params.topMargin = (int) (web.getHeight() * y);
        texture.setLayoutParams(params);
    }

    /**
     * Dispatches a state event on the page's window through JavaScript; nothing is sent while
     * untrusted, and failures are ignored.
     */
    private void emit(String state, String code) {
        if (!trusted.getAsBoolean()) return;
        try {
            JSONObject event = new JSONObject().put("protocolVersion", 1).put("kind", "viewer")
                .put("minimalSdkReference", true).put("viewerId", viewerId).put("sessionId", sessionId)
                .put("state", state).put("code", code);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zhongheLiveEvent',{detail:" + event + "}));", null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Common reply envelope; a null callback means there is nothing to answer.
     */
    private static void reply(LiveMediaController.Response callback, String id, boolean success, String code, String state) {
        if (callback == null) return;
        try {
            callback.onCallBack(new JSONObject().put("protocolVersion", 1).put("kind", "viewer")
                .put("minimalSdkReference", true).put("viewerId", id).put("success", success)
                .put("code", code).put("state", state).toString());
        } catch (Exception ignored) {
        }
    }
}
