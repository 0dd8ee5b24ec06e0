/*
 * Runs one live-stream viewer drawn natively over a WebView. Page requests arrive as JSON through
 * request(). They are either handed to the minimal reference path or checked and turned into a
 * session. A session fetches a playback grant over HTTP on one background thread, then plays the
 * granted URL in an AliPlayer that renders into a TextureView added to the host layout. Background
 * and player results are posted back through the main Handler, and are dropped unless the
 * generation captured when the work began still matches. A watchdog stops the session when the
 * `trusted` check fails or authorization expires. Progress reaches the page as JavaScript events
 * and one-shot JSON replies.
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
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.PlayerScene;
import com.aliyun.player.source.UrlSource;
import com.chat.base.player.AliyunPlayerRuntime;
import com.chat.base.player.ShortDramaPlayerBridge;
import com.cicada.player.utils.Logger;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class LiveViewerController {
    private final Activity activity;
    private final WebView web;
    private final FrameLayout host;
    /**
     * Read before each emitted event, in current() and in the watchdog; a false result ends the
     * session with ACCOUNT_OR_PAGE_CHANGED.
     */
    private final BooleanSupplier trusted;
    private final LiveViewerPolicy policy = new LiveViewerPolicy();
    private final LiveMinimalSdkReference minimalReference;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so grant fetches run one at a time in submission order; close() shuts it down
     * with shutdownNow.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ShortDramaPlayerBridge.RuntimeStatus runtime;
    private final AudioManager audio;
    /**
     * The same listener instance is needed later to abandon focus in stop().
     */
    private AudioManager.OnAudioFocusChangeListener audioListener;
    /**
     * Set once focus is granted, so focus is requested only once per session however many players
     * are built, and abandoned only if it was held.
     */
    private boolean audioOwned;
    private AliPlayer player;
    private TextureView texture;
    private Surface renderSurface;
    /**
     * The in-flight grant fetch. A result posted from the network thread is dropped unless this
     * still refers to the same object, so clearing or replacing it silences an older fetch.
     */
    private LiveViewerHttp.Request request;
    /**
     * Token returned by policy.begin. Async work captures it as `before` and does nothing once
     * policy.current(before) is false.
     */
    private long generation;
    /**
     * Bumped when a player is created and again when one is released. Player callbacks capture the
     * value as `instance` and act only while it still matches.
     */
    private long playerGeneration;
    /**
     * These three are updated per texture frame, reported and reset by observeReceiver, and zeroed
     * in releasePlayer.
     */
    private long lastTextureFrame;
    private long maxTextureGap;
    private long textureFrames;
    /**
     * Start of the numeric log window. Rows stop after 600 000 ms or 128 rows; nextObservation
     * schedules the watchdog's periodic row every 10 000 ms.
     */
    private long observationStarted;
    private long nextObservation;
    private int observationRows;
    private String viewerId;
    private String sessionId;
    private String endpoint;
    private String bearer;
    /**
     * Answers the watchStart caller exactly once: with PREPARING from preparePlayer, or with a
     * failure from stop. Both null it afterwards.
     */
    private LiveMediaController.Response startCallback;
    private boolean closed;
    private boolean muted;
    /**
     * Overlay frame as fractions of the WebView size. Until layout() runs it covers full width and
     * 60% of the height at the top-left.
     */
    private double x;
    private double y;
    private double width = 1;
    private double height = 0.6;

    public LiveViewerController(
            Activity activity,
            WebView web,
            FrameLayout host,
            BooleanSupplier trusted
    ) {
        this.activity = activity;
        this.web = web;
        this.host = host;
        this.trusted = trusted;
        // The minimal reference path shares this controller's activity, WebView, host and
        // `trusted` check.
        this.minimalReference = new LiveMinimalSdkReference(activity, web, host, trusted);
        // Initialized eagerly so available() and unavailableReason() reflect runtime state from
        // the start.
        runtime = AliyunPlayerRuntime.initialize(activity);
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean available() {
        try {
            // Any error from the SDK version query counts as unavailable rather than escaping to
            // the caller.
            return !closed && runtime.ready() && AliPlayerFactory.getSdkVersion() != null;
        } catch (Throwable error) {
            return false;
        }
    }

    public String unavailableReason() {
        return runtime.unavailableReason();
    }

    public void retryInitialization() {
        // Re-initialization is skipped while either path holds a session, so it never runs under a
        // live player.
        if (!closed && !active()) {
            AliyunPlayerRuntime.retryInitialization(activity);
        }
    }

    /**
     * Serves as the busy test: true while this controller holds a viewer or the minimal path holds
     * one.
     */
    public boolean active() {
        return viewerId != null || minimalReference.active();
    }

    /**
     * Dispatches one page request by action. watchStart opens a session. watchStop, watchStatus,
     * watchMute and watchLayout act only on the id the policy holds; any other id gets
     * STALE_VIEWER. Exceptions become a failure reply. A successful watchStart is not answered
     * here; its reply is deferred to startCallback.
     */
    public void request(
            JSONObject data,
            LiveMediaController.Response callback,
            boolean publishBusy
    ) {
        // Requests go to the minimal path while it is active, or when a watchStart opts in through
        // minimalSdkReference. An existing native viewer blocks that with LIVE_BUSY; an
        // unavailable runtime gets RTS_UNAVAILABLE.
        if (minimalReference.active()
                || ("watchStart".equals(data.optString("action"))
                        && LiveMinimalSdkPolicy.enabled(data.opt("minimalSdkReference")))) {
            if (viewerId != null) {
                reply(
                        callback,
                        data.optString("viewerId"),
                        false,
                        "LIVE_BUSY",
                        policy.state()
                );
                return;
            }
            if (!available()) {
                reply(
                        callback,
                        data.optString("viewerId"),
                        false,
                        "RTS_UNAVAILABLE",
                        "STOPPED"
                );
                return;
            }
            minimalReference.request(
                    data,
                    callback,
                    publishBusy
            );
            return;
        }
        String next = data.optString("viewerId");
        String action = data.optString("action");
        try {
            // The id is validated before the action, so even a stop or status call with a
            // malformed id fails as INVALID_VIEWER.
            if (!LiveViewerPolicy.validId(next)) {
                throw new IllegalArgumentException("INVALID_VIEWER");
            }
            if (!"watchStart".equals(action)) {
                if (!policy.matches(next)) {
                    reply(callback, next, false, "STALE_VIEWER", "STOPPED");
                    return;
                }
                if ("watchStop".equals(action)) {
                    stop("USER_STOP");
                    reply(callback, next, true, "STOPPED", "STOPPED");
                    return;
                }
                if ("watchStatus".equals(action)) {
                    reply(callback, next, true, "OK", policy.state());
                    return;
                }
                if ("watchMute".equals(action)) {
                    muted = data.optBoolean("muted");
                    if (player != null) {
                        player.setMute(muted);
                    }
                    reply(callback, next, true, "OK", policy.state());
                    return;
                }
                if ("watchLayout".equals(action)) {
                    layout(data.optJSONObject("frame"));
                    reply(callback, next, true, "OK", policy.state());
                    return;
                }
                throw new IllegalArgumentException("UNKNOWN_ACTION");
            }
            // Start checks run in this order: publish busy, runtime, an endpoint derived from page
            // URL, origin, session and token, a normal audio mode (not a call), then no active
            // session.
            if (publishBusy) {
                throw new IllegalStateException("LIVE_BUSY");
            }
            if (!available()) {
                throw new IllegalStateException("RTS_UNAVAILABLE");
            }
            String session = data.optString("sessionId");
            String token = data.optString("accessToken");
            String playback = LiveViewerPolicy.endpoint(
                    web.getUrl(),
                    data.optString("apiOrigin"),
                    session,
                    token
            );
            if (playback == null) {
                throw new IllegalArgumentException("INVALID_VIEWER_SOURCE");
            }
            if (audio != null && audio.getMode() != AudioManager.MODE_NORMAL) {
                throw new IllegalStateException("AUDIO_IN_USE");
            }
            if (active()) {
                throw new IllegalStateException("LIVE_BUSY");
            }
            // The frame is validated before any session state is written, so a bad frame aborts
            // with INVALID_FRAME and leaves nothing half-started.
            layout(data.optJSONObject("frame"));
            generation = policy.begin(
                    next,
                    session,
                    SystemClock.elapsedRealtime()
            );
            viewerId = next;
            sessionId = session;
            endpoint = playback;
            bearer = token;
            muted = data.optBoolean("muted");
            startCallback = callback;
            // With observation starting now, the first periodic numeric row falls due 10 s later.
            observationStarted = SystemClock.elapsedRealtime();
            observationRows = 0;
            nextObservation = observationStarted + 10000;
            // The page sees AUTHORIZING, the watchdog starts and the first grant fetch begins. The
            // caller is answered later, from preparePlayer or stop.
            emit("AUTHORIZING", "OK", false);
            main.post(watchdog);
            refresh();
        } catch (Throwable error) {
            // Only messages on this list reach the page as codes. A NullPointerException with a
            // null message, for example, is reported as INVALID_REQUEST.
            String code = error.getMessage();
            if (!Arrays.asList(
                    "INVALID_VIEWER",
                    "LIVE_BUSY",
                    "RTS_UNAVAILABLE",
                    "INVALID_VIEWER_SOURCE",
                    "AUDIO_IN_USE",
                    "INVALID_FRAME",
                    "UNKNOWN_ACTION"
            ).contains(code)) {
                code = "INVALID_REQUEST";
            }
            reply(callback, next, false, code, policy.state());
        }
    }

    /**
     * Gate for async work. It returns false when `before` is stale. It also stops the session when
     * the `trusted` check fails or authorization has expired, so callers that see false simply
     * return.
     */
    private boolean current(long before) {
        if (!policy.current(before)) {
            return false;
        }
        if (!trusted.getAsBoolean()) {
            stop("ACCOUNT_OR_PAGE_CHANGED");
            return false;
        }
        if (policy.expired(SystemClock.elapsedRealtime())) {
            stop("VIEWER_AUTH_EXPIRED");
            return false;
        }
        return true;
    }

    private void refresh() {
        // A false result from beginRefresh skips this fetch.
        if (!current(generation) || !policy.beginRefresh()) {
            return;
        }
        // Budget is in milliseconds and becomes an absolute nanoTime deadline. For example, 3000
        // gives now + 3 000 000 000 ns. A budget of zero or less is recorded as a failed refresh
        // without touching the network.
        final int budget = policy.requestBudget(SystemClock.elapsedRealtime());
        if (budget <= 0) {
            policy.refreshFailed(generation);
            return;
        }
        final long before = generation;
        // Endpoint and bearer are copied to locals, so the background task never reads fields that
        // stop() clears.
        final String url = endpoint;
        final String token = bearer;
        final LiveViewerHttp.Request pending = new LiveViewerHttp.Request();
        request = pending;
        final long deadline = System.nanoTime() + budget * 1_000_000L;
        network.execute(() -> {
            JSONObject value = null;
            String failed = null;
            try {
                // A typed Failure keeps its own code. Any other exception, including a JSON parse
                // error, becomes NETWORK_UNAVAILABLE.
                value = new JSONObject(LiveViewerHttp.getUntil(url, token, pending, deadline));
            } catch (LiveViewerHttp.Failure error) {
                failed = error.code;
            } catch (Exception error) {
                failed = "NETWORK_UNAVAILABLE";
            }
            final JSONObject result = value;
            final String code = failed;
            main.post(() -> {
                // Results of a cancelled or superseded fetch are dropped. current() may also end
                // the session here.
                if (request != pending) {
                    return;
                }
                if (!current(before)) {
                    return;
                }
                request = null;
                if (code != null) {
                    policy.refreshFailed(before);
                    // Only network and not-ready failures retry, using the failure backoff delay;
                    // any other code ends the session with that code as the reason.
                    if ("NETWORK_UNAVAILABLE".equals(code) || "MEDIA_NOT_READY".equals(code)) {
                        schedulePoll(true);
                    } else {
                        stop(code);
                    }
                    return;
                }
                try {
                    // The grant is accepted only when simulation is exactly Boolean false (a
                    // missing or true value rejects it), expiresAt is numeric, and validGrant
                    // accepts the session, URLs and expiry against wall-clock time.
                    if (result == null
                            || !Boolean.FALSE.equals(result.opt("simulation"))
                            || !(result.opt("expiresAt") instanceof Number)
                            || !LiveViewerPolicy.validGrant(
                                    sessionId,
                                    result.optString("sessionId"),
                                    result.optString("rts"),
                                    result.optString("hls"),
                                    result.getLong("expiresAt"),
                                    System.currentTimeMillis(),
                                    false
                            )) {
                        stop("INVALID_PLAYBACK_GRANT");
                        return;
                    }
                    // The player is rebuilt only when authorize reports a switch, so a refresh
                    // that keeps the same stream leaves playback running.
                    boolean switched = policy.authorize(
                            before,
                            result.getString("rts"),
                            result.getLong("expiresAt"),
                            System.currentTimeMillis(),
                            SystemClock.elapsedRealtime()
                    );
                    // Removing before posting keeps a single watchdog chain running after each
                    // accepted grant.
                    main.removeCallbacks(watchdog);
                    main.post(watchdog);
                    if (switched) {
                        preparePlayer(before);
                    }
                    // preparePlayer can end the session (for example when audio focus is refused),
                    // so polling is re-armed only if the session is still current.
                    if (policy.current(before)) {
                        schedulePoll();
                    }
                } catch (Throwable error) {
                    stop("RTS_UNAVAILABLE");
                }
            });
        });
    }

    private void schedulePoll() {
        schedulePoll(false);
    }

    /**
     * Removing first keeps at most one pending poll; nothing is posted once no session is active.
     */
    private void schedulePoll(boolean useFailureBackoff) {
        main.removeCallbacks(poll);
        if (active()) {
            main.postDelayed(poll, policy.refreshDelay(
                    SystemClock.elapsedRealtime(),
                    useFailureBackoff
            ));
        }
    }

    /**
     * Tears down any previous player and builds a fresh one for the current grant. It claims audio
     * focus, configures the player, attaches a TextureView, and wires listeners that hop to the
     * main thread and recheck playerCurrent. It then prepares the source and answers the start
     * caller.
     */
    private void preparePlayer(long before) {
        releasePlayer();
        if (!current(before)) {
            return;
        }
        if (!audioOwned && audio != null) {
            audioListener = change -> {
                // Any negative focus change, transient or permanent, ends the session with
                // AUDIO_INTERRUPTED if focus is still held for this generation.
                if (change < 0) {
                    main.post(() -> {
                        if (audioOwned && policy.current(before)) {
                            stop("AUDIO_INTERRUPTED");
                        }
                    });
                }
            };
            if (audio.requestAudioFocus(
                    audioListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            ) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                stop("AUDIO_IN_USE");
                return;
            }
            audioOwned = true;
        }
        // The global option and the SDK logger are set before each player is created.
        AliPlayerGlobalSettings.setOption(
                6,
                0
        );
        Logger.getInstance(activity).enableConsoleLog(false);
        Logger.getInstance(activity)
                .setLogLevel(Logger.LogLevel.AF_LOG_LEVEL_NONE);
        AliPlayer value = AliPlayerFactory.createAliPlayer(activity.getApplicationContext());
        player = value;
        final AliPlayer current = value;
        // This player's generation, captured by every listener below.
        final long instance = playerGeneration + 1;
        playerGeneration = instance;
        value.setPlayerScene(PlayerScene.RTS_LIVE);
        PlayerConfig config = value.getConfig();
        config.mMaxDelayTime = 1000;
        config.mHighBufferDuration = 10;
        config.mStartBufferDuration = 10;
        // With no in-player retries, network errors surface to onError and go through reconnect()
        // and a new grant.
        config.mNetworkRetryCount = 0;
        config.mNetworkTimeout = 5000;
        config.mEnableLocalCache = false;
        value.setConfig(config);
        value.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
        value.setMute(muted);
        TextureView view = new TextureView(activity);
        texture = view;
        // The screen stays on only while this view exists; releasePlayer turns it off.
        view.setKeepScreenOn(true);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(
                    SurfaceTexture surface,
                    int width,
                    int height
            ) {
                if (playerCurrent(before, instance)) {
                    // The Surface is owned here and released either on texture destruction or in
                    // releasePlayer.
                    renderSurface = new Surface(surface);
                    current.setSurface(renderSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(
                    SurfaceTexture surface,
                    int width,
                    int height
                ) {
                if (playerCurrent(before, instance)) {
                    current.surfaceChanged();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (playerCurrent(before, instance)) {
                    current.setSurface(null);
                    if (renderSurface != null) {
                        renderSurface.release();
                    }
                    renderSurface = null;
                }
                // Returning true lets TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Only player identity is checked, so per-frame updates never trigger the stop
                // side effects of current().
                if (instance != playerGeneration || player != current) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // The gap is measured from the second frame onward. Frames at 1000 and 1040 ms
                // give a gap of 40.
                if (lastTextureFrame != 0) {
                    maxTextureGap = Math.max(maxTextureGap, now - lastTextureFrame);
                }
                lastTextureFrame = now;
                textureFrames++;
            }
        });
        host.addView(view);
        // Applies the stored frame now that the view exists; earlier layout() calls only stored
        // values.
        position();
        value.setOnPreparedListener(() -> main.post(() -> {
            if (playerCurrent(before, instance)) {
                current.start();
            }
        }));
        value.setOnRenderingStartListener(() -> main.post(() -> {
            // PLAYING, with elapsedMs, goes out only when policy.rendered accepts it for this
            // session.
            if (playerCurrent(before, instance) && policy.rendered(before)) {
                observeReceiver(2);
                emit("PLAYING", "OK", true);
            }
        }));
        value.setOnVideoRenderedListener((timeMs, pts) -> main.post(() -> {
            if (playerCurrent(before, instance)) {
                policy.frame(before, pts, SystemClock.elapsedRealtime());
            }
        }));
        value.setOnErrorListener(error -> main.post(() -> {
            if (playerCurrent(before, instance)) {
                // -1 stands in for a missing error or code in the numeric log.
                numericFailure(error == null || error.getCode() == null
                        ? -1
                        : error.getCode().getValue());
                reconnect(before);
            }
        }));
        value.setOnCompletionListener(() -> main.post(() -> {
            if (playerCurrent(before, instance)) {
                reconnect(before);
            }
        }));
        UrlSource source = new UrlSource();
        source.setUri(policy.url());
        value.setDataSource(source);
        value.prepare();
        emit("PREPARING", "OK", false);
        // Only the first prepare of a session finds startCallback set; later rebuilds reply to
        // nobody.
        reply(startCallback, viewerId, true, "PREPARING", policy.state());
        startCallback = null;
        // If the same player is still PREPARING after 10 s, the attempt counts as failed and
        // reconnects.
        main.postDelayed(() -> {
            if (playerCurrent(before, instance) && "PREPARING".equals(policy.state())) {
                reconnect(before);
            }
        }, 10000);
    }

    private final Runnable poll = () -> refresh();

    /**
     * Runs while a viewer id is set. It checks the `trusted` supplier and expiry, and writes a
     * periodic numeric row. It then reposts after at most 200 ms, sooner as authorization nears
     * its end: 50 ms remaining schedules the next run in 50 ms.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            if (viewerId == null) {
                return;
            }
            if (!trusted.getAsBoolean()) {
                stop("ACCOUNT_OR_PAGE_CHANGED");
                return;
            }
            if (policy.expired(SystemClock.elapsedRealtime())) {
                stop("VIEWER_AUTH_EXPIRED");
                return;
            }
            if (SystemClock.elapsedRealtime() >= nextObservation) {
                observeReceiver(1);
                nextObservation = SystemClock.elapsedRealtime() + 10000;
            }
            main.postDelayed(this, Math.min(
                    200,
                    policy.remaining(SystemClock.elapsedRealtime())
            ));
        }
    };

    /**
     * Cheap identity checks come first, so current(), which can stop the session, runs only for
     * the live player.
     */
    private boolean playerCurrent(long before, long instance) {
        return instance == playerGeneration
                && player != null
                && current(before);
    }

    private void numericFailure(int code) {
        // Shares the 128-row cap with observeReceiver; e=4 marks a player error row.
        if (observationRows < 128) {
            observationRows++;
            Log.i("LiveViewerNumeric", "v=1 e=4 p=" + playerGeneration + " code=" + code);
        }
    }

    /**
     * policy.playerFailed decides whether another attempt is allowed; refusal ends the session
     * with RTS_PLAYBACK_FAILED. Otherwise the player is dropped, any in-flight fetch is cancelled
     * and counted as failed, and a fresh grant is fetched at once instead of waiting for the poll.
     */
    private void reconnect(long before) {
        if (!policy.playerFailed(before)) {
            stop("RTS_PLAYBACK_FAILED");
            return;
        }
        releasePlayer();
        emit("RECONNECTING", "RTS_RECONNECT", false);
        if (request != null) {
            request.cancel();
            request = null;
            policy.refreshFailed(before);
        }
        main.removeCallbacks(poll);
        refresh();
    }

    /**
     * Tears down both paths. `active` is captured before ids are cleared, so STOPPED is emitted
     * only when a session existed, and it still carries the viewer and session ids. A repeat call
     * finds nothing active and emits nothing.
     */
    public void stop(String reason) {
        minimalReference.stop(reason);
        String id = viewerId;
        boolean active = active();
        policy.stop();
        main.removeCallbacks(poll);
        main.removeCallbacks(watchdog);
        if (request != null) {
            request.cancel();
            request = null;
        }
        releasePlayer();
        if (audioOwned && audio != null) {
            audio.abandonAudioFocus(audioListener);
        }
        audioOwned = false;
        reply(startCallback, id, false, reason, "STOPPED");
        startCallback = null;
        if (active) {
            emit("STOPPED", reason, false);
        }
        viewerId = null;
        sessionId = null;
        endpoint = null;
        bearer = null;
    }

    /**
     * One-way: after stop sends its reply and event, the minimal path is closed and shutdownNow
     * interrupts any running fetch.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        stop("PAGE_CLOSED");
        minimalReference.close();
        network.shutdownNow();
    }

    /**
     * A final row (phase 3) is logged while the player still exists. The generation bump makes
     * late callbacks inert. Each SDK call has its own catch, so one failing step does not skip
     * stop, surface detach or release.
     */
    private void releasePlayer() {
        observeReceiver(3);
        playerGeneration++;
        AliPlayer value = player;
        player = null;
        if (value != null) {
            try {
                value.setOnPreparedListener(null);
                value.setOnRenderingStartListener(null);
                value.setOnVideoRenderedListener(null);
                value.setOnErrorListener(null);
                value.setOnCompletionListener(null);
            } catch (Throwable ignored) {
            }
            try {
                value.stop();
            } catch (Throwable ignored) {
            }
            try {
                value.setSurface(null);
            } catch (Throwable ignored) {
            }
            try {
                value.release();
            } catch (Throwable ignored) {
            }
        }
        if (texture != null) {
            texture.setKeepScreenOn(false);
            texture.setSurfaceTextureListener(null);
            host.removeView(texture);
            texture = null;
        }
        if (renderSurface != null) {
            renderSurface.release();
            renderSurface = null;
        }
        lastTextureFrame = 0;
        maxTextureGap = 0;
        textureFrames = 0;
    }

    /**
     * Non-numeric, NaN, infinite or negative input gives -1. Otherwise the value is divided,
     * capped at 1 000 000 and rounded: 29.97 with divisor 0.001 gives 29970, and 2 500 000 with
     * divisor 1000 gives 2500.
     */
    private static long metric(Object value, double divisor) {
        if (!(value instanceof Number)) {
            return -1;
        }
        double raw = ((Number) value).doubleValue();
        return Double.isFinite(raw) && raw >= 0
                ? Math.round(Math.min(1_000_000, raw / divisor))
                : -1;
    }

    /**
     * Writes one numeric row: phase 1 periodic, 2 first render, 3 release. Frame counters reset
     * after each row, so frames and maxgap cover only the interval since the previous row. buf is
     * clamped to ±3 600 000. Any player query error is swallowed and the row is skipped.
     */
    private void observeReceiver(int phase) {
        long now = SystemClock.elapsedRealtime();
        if (player == null
                || observationStarted == 0
                || now - observationStarted > 600_000
                || observationRows >= 128) {
            return;
        }
        try {
            long currentFrameGap = lastTextureFrame == 0 ? -1 : now - lastTextureFrame;
            observationRows++;
            Log.i(
                    "LiveViewerNumeric",
                    "v=1"
                            + " e=" + phase
                            + " s=" + observationRows
                            + " t=" + (now - observationStarted)
                            + " p=" + playerGeneration
                            + " frames=" + textureFrames
                            + " gap=" + currentFrameGap
                            + " maxgap=" + Math.max(maxTextureGap, currentFrameGap)
                            + " fps=" + metric(player.getOption(
                                    IPlayer.Option.RenderFPS
                            ), 0.001)
                            + " kb=" + metric(player.getOption(
                                    IPlayer.Option.DownloadBitrate
                            ), 1000.0)
                            + " buf=" + Math.max(
                                    -3_600_000,
                                    Math.min(
                                            3_600_000,
                                            player.getBufferedPosition()
                                                    - player.getCurrentPosition()
                                    )
                            )
                            + " w=" + player.getVideoWidth()
                            + " h=" + player.getVideoHeight()
                            + " rot=" + player.getVideoRotation()
                            + " st=" + player.getPlayerStatus()
            );
            textureFrames = 0;
            maxTextureGap = 0;
        } catch (Throwable ignored) {
        }
    }

    /**
     * A missing key reads as NaN and fails the finiteness test. Allowed ranges are x in [-2, 2], y
     * in [-4, 4], width in (0, 2] and height in (0, 4]. Nothing is assigned unless all four pass.
     */
    private void layout(JSONObject frame) {
        if (frame == null) {
            throw new IllegalArgumentException("INVALID_FRAME");
        }
        double nextX = frame.optDouble("x");
        double nextY = frame.optDouble("y");
        double nextWidth = frame.optDouble("width");
        double nextHeight = frame.optDouble("height");
        if (!Double.isFinite(nextX) || !Double.isFinite(nextY)
                || !Double.isFinite(nextWidth) || !Double.isFinite(nextHeight)
                || nextX < -2 || nextX > 2 || nextY < -4 || nextY > 4
                || nextWidth <= 0 || nextWidth > 2
                || nextHeight <= 0 || nextHeight > 4) {
            throw new IllegalArgumentException("INVALID_FRAME");
        }
        x = nextX;
        y = nextY;
        width = nextWidth;
        height = nextHeight;
        position();
    }

    /**
     * Fractions scale by the current WebView size. Width 1 and height 0.6 on a 1080×1920 view give
     * 1080×1152, never below 1 px. Unchanged params are not reapplied, which avoids a needless
     * relayout.
     */
    private void position() {
        if (texture == null) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, (int) (web.getWidth() * width)),
                Math.max(1, (int) (web.getHeight() * height))
        );
        params.leftMargin = (int) (web.getWidth() * x);
        params.topMargin = (int) (web.getHeight() * y);
        if (texture.getLayoutParams() instanceof FrameLayout.LayoutParams old
                && old.width == params.width
                && old.height == params.height
                && old.leftMargin == params.leftMargin
                && old.topMargin == params.topMargin) {
            return;
        }
        texture.setLayoutParams(params);
    }

    /**
     * Sends state to the page as a CustomEvent whose detail is this JSON text inlined as an object
     * literal. Nothing is sent while the `trusted` check fails, and elapsedMs is added only for
     * the first-play event.
     */
    private void emit(String state, String code, boolean first) {
        if (!trusted.getAsBoolean()) {
            return;
        }
        try {
            JSONObject detail = new JSONObject()
                    .put("protocolVersion", 1)
                    .put("kind", "viewer")
                    .put("viewerId", viewerId)
                    .put("sessionId", sessionId)
                    .put("state", state)
                    .put("code", code);
            if (first) {
                detail.put("elapsedMs", policy.elapsed(SystemClock.elapsedRealtime()));
            }
            web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('zhongheLiveEvent',{detail:"
                            + detail
                            + "}));",
                    null
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Shared static reply builder. A null callback is a no-op, and JSON or callback exceptions are
     * swallowed.
     */
    static void reply(
            LiveMediaController.Response callback,
            String id,
            boolean success,
            String code,
            String state
    ) {
        if (callback == null) {
            return;
        }
        try {
            callback.onCallBack(new JSONObject()
                    .put("protocolVersion", 1)
                    .put("kind", "viewer")
                    .put("viewerId", id)
                    .put("success", success)
                    .put("code", code)
                    .put("state", state)
                    .toString());
        } catch (Exception ignored) {
        }
    }
}
