/*
 * Connects a WebView page to a native real-time publisher. request validates each JSON action on
 * the main looper and either answers it directly, hands watch actions to the viewer, or starts a
 * session. refresh then fetches a media grant from the server, requestPermissions or
 * requestCapturePermissions obtains device access, and initialize configures the RTC engine and
 * joins the channel. Engine callbacks come back through listener classes and are reposted to the
 * main looper, where owner, media-generation and capture-source stamps drop stale events before
 * readiness, health reports and page events are updated. stop undoes all of it and hands the
 * engine to the shared lifecycle for release.
 */
package com.chat.base.live;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alivc.rtc.AliRtcEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveMediaController {
    /**
     * Receives every reply as a serialized JSON object; reply, replyPresentation and the viewer
     * build the payloads.
     */
    public interface Response { void onCallBack(String payload); }
    /**
     * Called with true or false to switch the immersive room presentation; restorePresentation
     * always calls it with false.
     */
    public interface Presentation { void apply(boolean active); }
    public static final int PERMISSION_REQUEST = 4317;
    private static final int CAMERA_FPS = 25;
    /**
     * Every delayed task, retry, timeout and result hand-off from the network threads is posted
     * here, so controller state changes happen on the main looper.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Static, so every controller instance in the process goes through the same lifecycle object
     * for acquiring and releasing an engine. Its release executor runs on a daemon thread, which
     * does not keep the process alive by itself.
     */
    private static final LiveRtcLifecycle RTC = new LiveRtcLifecycle(Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "live-rtc-release"); thread.setDaemon(true); return thread;
    }));
    private final Activity activity;
    private final WebView web;
    private final FrameLayout surface;
    /**
     * Checked before any request is served, before events are emitted, on each refresh and inside
     * authorized; a false value stops an active session with ACCOUNT_OR_PAGE_CHANGED.
     */
    private final BooleanSupplier trusted;
    private final boolean debug;
    private final Presentation presentation;
    /**
     * Each executor has a single thread, so server posts run one at a time in submission order and
     * placeholder downloads never overlap. close shuts both down, and observeHealth, stop and
     * loadPlaceholder check isShutdown before queueing.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor(), images = Executors.newSingleThreadExecutor();
    /**
     * begin hands out a generation number per session, current tells whether a captured number
     * still belongs to the live session, and stop ends it; most delayed tasks keep a generation
     * and check it before acting.
     */
    private final LiveSessionPolicy policy = new LiveSessionPolicy();
    private AliRtcEngine engine;
    private LiveRtcLifecycle.Ticket rtcTicket;
    private LivePublishDiagnostics diagnostics;
    private Response startCallback;
    private View localView;
    private JSONObject grant;
    private JSONObject pendingJoin;
    /**
     * Non-null exactly while a publish session is active; a preparation preview runs with session
     * null and previewOnly true.
     */
    String session;
    /**
     * emittedPhase holds the last phase sent to the page, so publishPhase emits a phase once, on
     * change only.
     */
    private String nativeToken, origin, channel = "", uid = "", emittedPhase = "CONNECTING";
    private String preparationId = "", deviceId = "", deviceToken = "", placeholderAsset = "";
    private String pendingPlaceholder = "", placeholderCanvas = "", desiredPlaceholder = "";
    private String savedCameraIdentity = "";
    /**
     * captureProtocol is set when the start or preparation request carries a capture policy and
     * selects the per-device capture path; without it the legacy path publishes audio, plus video
     * in VIDEO mode, and rejects capture actions.
     */
    private boolean previewOnly, muted, joined, switching, mediaVideo, connectionReady = true, closed, polling;
    boolean permissionPending, foreground = true;
    private AliRtcEngine.AliRtcCameraDirection savedCameraDirection;
    private LivePublisherFirstFailure firstFailure;
    /**
     * Samples the first-failure context once per second while the tracker reports active; it
     * reschedules itself, and stop removes it. Throwables are swallowed so diagnostics never
     * interrupt media.
     */
    private final Runnable firstFailureTick = new Runnable() { public void run() { try { if (firstFailure != null && firstFailure.active()) { firstFailure.sample(firstContext()); main.postDelayed(this, 1000L);} } catch (Throwable ignore) {} } };
    private boolean connectionReconciled;
    private long connectionVersion;
    /**
     * generation is the session owner stamp from policy.begin, mediaGeneration is bumped for each
     * engine set-up, channel switch and stop, and expiresAt holds the grant expiry in wall-clock
     * milliseconds (0 means no grant held).
     */
    private long generation, mediaGeneration, placeholderRequestVersion, healthAt, lastHealthSent, expiresAt;
    private long resumeOperation, permissionOperation, audioConfirmationDeadline;
    /**
     * -1 means no audio confirmation is armed; otherwise it holds the capture operation the
     * confirmation was armed for.
     */
    long audioConfirmationOperation = -1L;
    private long audioConfirmationSource, audioConfirmationMedia, audioConfirmationOwner;
    private long cameraFacingSerial, firstAuthCount, firstObserveCount, firstRefreshCount;
    private Runnable cameraFacingPending;
    /**
     * -1 marks a statistic as not yet sampled for the current capture source; invalidateFirstStats
     * restores these values.
     */
    private long firstCaptureFps = -1L, firstEncodeFps = -1L, firstSendFps = -1L, firstQueueAge = -1L;
    long firstAudioBitrate = -1L, firstAudioPackets = -1L, firstVideoBytes = -1L;
    long firstAudioStatsAt, firstVideoStatsAt;
    int firstDeviceType = -1;
    private int firstPreviewBound;
    private int firstVideoState = -1;
    long lastAuthRefresh;
    /**
     * Fractions of the WebView size; the default frame spans the full width and the top 60 percent
     * of the height.
     */
    private double frameX, frameY, frameWidth = 1, frameHeight = 0.6;
    /**
     * The applied flags remember what applyCapture last pushed to the engine, so the next call
     * only touches devices whose target changed.
     */
    private boolean appliedMicrophone, appliedCamera, appliedVideoPublishing, cameraCaptured;
    private boolean captureDiagnosticsRequested, cameraSuspendedForBackground;
    boolean backgroundMediaActive, microphoneCaptured, captureProtocol;
    private boolean cameraDrainPending;
    private boolean permissionNeedsForeground;
    boolean resumeRequested;
    boolean captureApplied;
    long audioEvidenceAt, videoEvidenceAt;
    /**
     * Bumped whenever the camera or microphone source is reconfigured. Engine events stamp the
     * value at callback time and are ignored on the main looper when it has moved, so statistics
     * from an old source never count as evidence for the new one.
     */
    volatile long captureSourceVersion;
    private final Map<String, View> remoteViews = new LinkedHashMap<>();
    private final Map<String, String> peers = new LinkedHashMap<>(); private final Map<String, Boolean> remoteVideoViews = new LinkedHashMap<>();
    private final Map<String, View> screenViews = new LinkedHashMap<>();
    /**
     * audioPublishBanned is set when the engine reports a ban for local audio publishing and
     * cleared when audio publishing reaches state 3; silencedAudioPeers holds peers whose remote
     * playback was muted rather than unsubscribed.
     */
    boolean audioPublishBanned; private final Set<String> silencedAudioPeers = new HashSet<>();
    /**
     * Holds the ids of host-reported audio interruptions currently active; any entry makes
     * audioBusy true and blocks resumeCapture.
     */
    private final Set<String> hostAudioInterruptions = new HashSet<>();
    final LivePublishReadiness readiness = new LivePublishReadiness();
    final LiveCapturePolicy capture = new LiveCapturePolicy();
    /**
     * The adapter routes subscription decisions to subscribeTrack and silenceTrack; if revoking a
     * remote track fails, the whole session is stopped. Retries are scheduled one second later on
     * the main looper.
     */
    final LiveRemoteSubscriptions subscriptions = new LiveRemoteSubscriptions(new LiveRemoteSubscriptions.Adapter() {
        public int subscribe(String user, LiveRemoteSubscriptions.Track track, boolean subscribe) { return subscribeTrack(user, track, subscribe); }
        public int silence(String user, LiveRemoteSubscriptions.Track track) { return silenceTrack(user, track); }
        public void failedClosed() { stop("REMOTE_REVOCATION_FAILED", true); }
    }, action -> main.postDelayed(action, 1000L));
    private final LiveViewerController viewer;
    private final LivePlaceholderFrames placeholder = new LivePlaceholderFrames(main);
    /**
     * Periodic grant refresh; fallbackAllowed is false, so a successful result goes to apply
     * instead of the permission flow.
     */
    private final Runnable poll = () -> refresh(false);

    /**
     * Without a Presentation the presentation action fails with UNKNOWN_ACTION and replies report
     * immersiveRoom false.
     */
    public LiveMediaController(Activity activity, WebView web, FrameLayout surface, BooleanSupplier trusted, boolean debug) {
        this(activity, web, surface, trusted, debug, null);
    }
    public LiveMediaController(Activity activity, WebView web, FrameLayout surface, BooleanSupplier trusted, boolean debug, Presentation presentation) {
        this.activity = activity; this.web = web; this.surface = surface; this.trusted = trusted; this.debug = debug; this.presentation = presentation;
        viewer = new LiveViewerController(activity, web, surface, trusted);
    }

    /**
     * Starts the first-failure tracker once per session: while a tracker exists the call does
     * nothing. It resets every cached statistic and counter so the new tracker starts from unknown
     * values, then starts the one-second sampling tick.
     */
    private void beginFirstFailure() {
        try {
            if (firstFailure != null) return;
            firstVideoBytes = -1L; firstAudioPackets = -1L; firstAudioBitrate = -1L;
            firstSendFps = -1L; firstEncodeFps = -1L; firstCaptureFps = -1L; firstQueueAge = -1L;
            firstVideoStatsAt = 0L; firstAudioStatsAt = 0L;
            firstAuthCount = 0L; firstObserveCount = 0L; firstRefreshCount = 0L;
            firstDeviceType = -1; firstPreviewBound = 0; firstVideoState = -1;
            firstFailure = new LivePublisherFirstFailure(SystemClock::elapsedRealtime,
                    line -> Log.i("LivePublisherFirstFailure", line));
            main.post(firstFailureTick);
        } catch (Throwable ignored) {}
    }

    /**
     * Marks every cached statistic as unknown after a source, operation or engine change, so
     * samples from the previous setup are not reported with the new context. Unlike
     * beginFirstFailure it sets firstPreviewBound to -1 (unknown) rather than 0, and it keeps the
     * counters.
     */
    private void invalidateFirstStats() {
        firstVideoBytes = -1L; firstAudioPackets = -1L; firstAudioBitrate = -1L;
        firstSendFps = -1L; firstEncodeFps = -1L; firstCaptureFps = -1L;
        firstVideoStatsAt = 0L; firstAudioStatsAt = 0L;
        firstPreviewBound = -1; firstDeviceType = -1; firstVideoState = -1; firstQueueAge = -1L;
    }

    // Compares the leading fields of a request tuple with the current one.
    private boolean firstRequestCurrent(long[] request) {
        long[] current = firstTuple();
        // A request tuple must have the six fields firstTuple produces; only the first five are
        // compared, so a change in health generation alone does not make a queued request stale.
        if (request == null || request.length != 6) return false;
        for (int i = 0; i < 5; i++) if (request[i] != current[i]) return false;
        return true;
    }

    /**
     * Six fields in fixed order: owner generation, media generation, capture operation, capture
     * source version, controller epoch, health generation.
     */
    private long[] firstTuple() {
        return new long[]{generation, mediaGeneration, capture.operation(), captureSourceVersion, capture.epoch(),
                capture.health()};
    }

    /**
     * Each set bit names a missing proof of publishing: 1 not joined, 2 capture not applied, 4
     * interrupted without resume, 8 required camera or placeholder absent, 16 no video evidence in
     * the last five seconds, 32 to 256 microphone gaps. For example, joined with the camera
     * running but no video evidence and the microphone on without recent audio gives 16 | 32 = 48;
     * 0 means all gates pass.
     */
    private int firstProofBits() {
        long now = System.currentTimeMillis();
        return (!joined ? 1 : 0) | (!captureApplied ? 2 : 0) | (capture.interrupted() && !resumeRequested ? 4 : 0)
                | ((foreground && capture.camera() ? !cameraCaptured : !placeholder.active()) ? 8 : 0)
                | (videoEvidenceAt > 0L && now - videoEvidenceAt <= 5000L ? 0 : 16)
                | (capture.microphone() && (audioEvidenceAt <= 0L || now - audioEvidenceAt > 5000L) ? 32 : 0)
                | (capture.microphone() && !microphoneCaptured ? 64 : 0)
                | (capture.microphone() && !audioPermission() ? 128 : 0)
                | (capture.microphone() && audioPublishBanned ? 256 : 0);
    }

    /**
     * Builds the full diagnostic snapshot: the firstTuple fields first, booleans as 1 or 0, and -1
     * wherever a value cannot be measured, such as a missing local view, a non-texture view or
     * stats never received. Ages are computed against wall-clock time for evidence and against
     * elapsed realtime for stat arrival times.
     */
    private long[] firstContext() {
        long now = System.currentTimeMillis(), mono = SystemClock.elapsedRealtime();
        View view = localView;
        long textureAvailable = view instanceof TextureView ? (((TextureView) view).isAvailable() ? 1L : 0L) : -1L;
        return new long[]{generation, mediaGeneration, capture.operation(), captureSourceVersion, capture.epoch(),
                capture.health(), foreground ? 1L : 0L, trusted.getAsBoolean() ? 1L : 0L, engine != null ? 1L : 0L,
                joined ? 1L : 0L, capture.interrupted() ? 1L : 0L, resumeRequested ? 1L : 0L,
                capture.microphone() ? 1L : 0L, capture.camera() ? 1L : 0L, microphoneCaptured ? 1L : 0L,
                cameraCaptured ? 1L : 0L, placeholder.active() ? 1L : 0L, connectionReady ? 1L : 0L,
                firstVideoState, firstProofBits(),
                firstVideoStatsAt > 0L && videoEvidenceAt > 0L ? Math.max(0L, now - videoEvidenceAt) : -1L,
                firstAudioStatsAt > 0L && audioEvidenceAt > 0L ? Math.max(0L, now - audioEvidenceAt) : -1L,
                firstCaptureFps, firstEncodeFps, firstSendFps, firstAudioBitrate, firstAudioPackets, firstVideoBytes,
                firstPreviewBound, firstQueueAge, firstRefreshCount, firstObserveCount,
                firstAudioStatsAt > 0L ? Math.max(0L, mono - firstAudioStatsAt) : -1L,
                firstVideoStatsAt > 0L ? Math.max(0L, mono - firstVideoStatsAt) : -1L,
                view != null && view.isAttachedToWindow() ? 1L : 0L, textureAvailable,
                view == null ? -1L : view.getWindowVisibility(), view == null ? -1L : view.getVisibility(),
                view == null ? -1L : view.getWidth(), view == null ? -1L : view.getHeight(), firstDeviceType};
    }

    /**
     * Domain numbers used by callers: 3 interruption, 4 auth refresh failure, 6 abnormal stop, 7
     * HTTP failure, 8 local view binding failure. Nothing is recorded when no tracker is active.
     */
    final void firstCritical(int domain, int code) {
        try { if (firstFailure != null) firstFailure.critical(domain, code, firstContext()); }
        catch (Throwable ignored) {}
    }

    /**
     * Passes the milliseconds left before the grant expires, or -1 when no expiry is known, and
     * counts every auth observation for the session.
     */
    final void observeFirstAuth(int stage, int result) {
        try {
            if (firstFailure != null) firstFailure.auth(stage, result,
                    expiresAt > 0L ? Math.max(0L, expiresAt - System.currentTimeMillis()) : -1L,
                    ++firstAuthCount, firstTuple());
        } catch (Throwable ignored) {}
    }

    /**
     * Integer.MIN_VALUE is the "not measured" marker: only when both bind and preview results are
     * real does firstPreviewBound change, to 1 when both returned 0 and to 0 otherwise. onResume
     * passes two markers to record view geometry without touching it.
     */
    private void observeFirstView(int bind, int preview) {
        try {
            if (bind != Integer.MIN_VALUE && preview != Integer.MIN_VALUE) firstPreviewBound = bind == 0 && preview == 0 ? 1 : 0;
            if (firstFailure != null) {
                View value = localView;
                firstFailure.view(bind, preview, value != null && value.isAttachedToWindow() ? 1 : 0,
                        value instanceof TextureView ? (((TextureView) value).isAvailable() ? 1 : 0) : -1,
                        value == null ? -1 : value.getWindowVisibility(), value == null ? -1 : value.getVisibility(),
                        value == null ? -1 : value.getWidth(), value == null ? -1 : value.getHeight(),
                        value == null ? -1 : value.getLeft(), value == null ? -1 : value.getTop(), firstTuple());
            }
        } catch (Throwable ignored) {}
    }

    private void observeFirstState(int stage) {
        try { if (firstFailure != null) firstFailure.state(stage, firstContext()); }
        catch (Throwable ignored) {}
    }

    /**
     * Called from network threads, so the record is reposted to the main looper. The queue age is
     * stored only when the tracker is still the one that issued the request and the request tuple
     * is still current; a non-zero reason or any status of 400 or above also raises a critical
     * HTTP record.
     */
    private void observeFirstHttp(LivePublisherFirstFailure observed, int route, int stage, int status, int reason,
            long queueAge, long[] requested) {
        if (observed == null) return;
        try {
            main.post(() -> {
                try {
                    observed.http(route, stage, status, reason, queueAge, requested, firstTuple());
                    if (observed == firstFailure) {
                        if (firstRequestCurrent(requested)) firstQueueAge = queueAge;
                        if (reason != 0 || status >= 400) firstCritical(7, reason);
                    }
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Maps stop and failure codes to the numbers used by the first-failure tracker; null maps to 0
     * and any code not listed maps to 99.
     */
    private static int firstReason(String code) {
        if (code == null) return 0;
        switch (code) {
            case "USER_STOP": return 1;
            case "PREVIEW_STOPPED": return 2;
            case "PAGE_CLOSED": return 3;
            case "PREVIEW_INTERRUPTED": return 4;
            case "APP_BACKGROUNDED": return 5;
            case "AUDIO_INTERRUPTED": return 6;
            case "BACKGROUND_SERVICE_STOPPED": return 7;
            case "MEDIA_AUTH_EXPIRED": return 8;
            case "MEDIA_AUTH_FAILED": return 9;
            case "MEDIA_GENERATION_STALE": return 10;
            case "MEDIA_HEALTH_STALE": return 11;
            case "MEDIA_SESSION_REVOKED": return 12;
            case "ACCOUNT_OR_PAGE_CHANGED": return 13;
            case "RECOVERY_EXPIRED": return 14;
            case "CAPTURE_FAILED": return 15;
            case "CAPTURE_STOP_FAILED": return 16;
            case "PLACEHOLDER_FRAME_FAILED": return 17;
            case "PERMISSION_DENIED": return 18;
            case "NETWORK_UNAVAILABLE": return 19;
            case "INVALID_MEDIA_GRANT": return 20;
            case "RTC_CONNECTION_FAILED": return 21;
            case "RTC_CONNECTION_TIMEOUT": return 22;
            default: return 99;
        }
    }

    /**
     * Every page request enters here. A call from another thread reposts itself to the main looper
     * first, so the actions below always run there. Validation failures are thrown and turned into
     * a failure reply in the catch block.
     */
    public void request(String body, Response callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> request(body, callback)); return; }
        boolean presentationAction = false; String ownerId = null;
        try {
            // Bodies over 16384 characters are rejected before JSON parsing.
            if (body == null || body.length() > 16384) throw new IllegalArgumentException("INVALID_REQUEST");
            JSONObject request = new JSONObject(body); String action = request.optString("action");
            presentationAction = "presentation".equals(action);
            // The viewer id is taken before the trust check so that even a rejected watch request
            // receives a reply in the viewer's own format.
            if (action.startsWith("watch") && LiveViewerPolicy.validId(request.optString("viewerId"))) ownerId = request.optString("viewerId");
            // While in the background only capturePolicy, mediaStateAck and status are served;
            // anything else fails as UNTRUSTED_LIVE_ENTRY, as do requests after close or when the
            // page is no longer trusted.
            if (closed || (!foreground && !"capturePolicy".equals(action) && !"mediaStateAck".equals(action) && !"status".equals(action)) || !trusted.getAsBoolean()) throw new IllegalStateException("UNTRUSTED_LIVE_ENTRY");
            if (request.optInt("protocolVersion") != 1) throw new IllegalArgumentException("UNSUPPORTED_PROTOCOL");
            if ("capabilities".equals(action)) {
                // Viewer re-initialization is retried only when no session or preview is running
                // and the shared engine lifecycle reports IDLE.
                if (Boolean.TRUE.equals(request.opt("viewerRetryInitialization")) && session == null && !previewOnly && "IDLE".equals(RTC.idleState())) viewer.retryInitialization();
                reply(callback, true, "READY"); return;
            }
            if ("presentation".equals(action)) {
                if (presentation == null) throw new IllegalArgumentException("UNKNOWN_ACTION");
                presentation.apply(LivePresentationPolicy.request(request.opt("immersive"), web.getUrl())); replyPresentation(callback, true, "OK"); return;
            }
            if (action.startsWith("watch")) {
                viewer.request(request, callback, session != null); return;
            }
            if ("stop".equals(action)) { stop("USER_STOP", true); reply(callback, true, "STOPPED"); return; }
            if ("status".equals(action)) { reply(callback, true, session == null ? RTC.idleState() : phase()); return; }
            if ("layout".equals(action)) { layout(request.optJSONObject("frame")); reply(callback, true, "OK"); return; }
            if ("stopPreview".equals(action)) { if (previewOnly) stop("PREVIEW_STOPPED", false); reply(callback, true, "OK"); return; }
            if ("mediaStateAck".equals(action)) { acknowledgeMedia(request, callback); return; }
            if ("capturePolicy".equals(action) || "resumeCapture".equals(action)) { controlCapture(request, callback, "resumeCapture".equals(action)); return; }
            if ("preparePreview".equals(action)) { preparePreview(request, callback); return; }
            // Legacy mute path; it is served only with an engine, and under the capture protocol
            // the page must send capturePolicy instead.
            if ("mute".equals(action) && engine != null) {
                if (captureProtocol) throw new IllegalArgumentException("USE_CAPTURE_POLICY");
                muted = request.optBoolean("muted");
                engine.muteLocalMic(muted, AliRtcEngine.AliRtcMuteLocalAudioMode.AliRtcMuteOnlyMicAudioMode);
                reply(callback, true, "OK"); return;
            }
            if ("switchCamera".equals(action) && engine != null) {
                // Under the capture protocol a switch needs a real camera: captured, no
                // placeholder frames, camera permission and an authorized context.
                if (captureProtocol && (!cameraCaptured || placeholder.active() || !cameraPermission() || !authorized())) throw new IllegalStateException("CAPTURE_NOT_ACTIVE");
                cancelCameraFacingCheck();
                int code = engine.switchCamera();
                // The direction is read again after switching so a later reopen of the camera
                // restores the new facing; the follow-up check with no requested direction only
                // confirms and records what the engine reports.
                rememberCameraDirection();
                if (code == 0) scheduleCameraFacingCheck(null);
                reply(callback, code == 0, code == 0 ? "OK" : "CAPTURE_FAILED"); return;
            }
            // Only start and join remain; any other action name is unknown, and a second start
            // while a session exists fails as LIVE_BUSY.
            if (!"start".equals(action) && !"join".equals(action)) throw new IllegalArgumentException("UNKNOWN_ACTION");
            if (session != null) throw new IllegalStateException("LIVE_BUSY");
            String nextOrigin = request.optString("apiOrigin");
            // The API origin must match the page's own origin under LiveSessionPolicy, with looser
            // rules in debug builds.
            if (!LiveSessionPolicy.sameOrigin(web.getUrl(), nextOrigin, debug)) throw new IllegalArgumentException("ORIGIN_MISMATCH");
            // The credential object may arrive as ticket or mediaDevice, and its token as
            // deviceToken or nativeToken.
            JSONObject ticket = request.optJSONObject("ticket"); if (ticket == null) ticket = request.optJSONObject("mediaDevice");
            String token = ticket == null ? "" : ticket.optString("deviceToken", ticket.optString("nativeToken")); String id = request.optString("sessionId");
            // The token must be exactly 43 URL-safe characters and the session id 36
            // hexadecimal-or-hyphen characters.
            if (!token.matches("[A-Za-z0-9_-]{43}") || !id.matches("[a-fA-F0-9-]{36}")) throw new IllegalArgumentException("INVALID_MEDIA_SESSION");
            // Starting to publish ends any viewer playback first.
            viewer.stop("PUBLISHER_START");
            // The presence of initialCapturePolicy selects the capture protocol; a device id is
            // accepted only together with it.
            JSONObject policyObject = request.optJSONObject("initialCapturePolicy"); captureProtocol = policyObject != null;
            if (!ticket.optString("deviceId").isEmpty() && !captureProtocol) throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
            if (captureProtocol) {
                captureVersion(request);
                if (!ticket.optString("deviceId").matches("[a-fA-F0-9-]{36}")) throw new IllegalArgumentException("INVALID_MEDIA_SESSION");
                boolean[] values = captureValues(policyObject);
                // The capture policy starts from the requested microphone and camera flags, the
                // page's operation generation, and the ticket's revision and controller epoch.
                capture.begin(values[0], values[1], integer(request, "operationGeneration"), integer(ticket, "revision"), integer(ticket, "controllerEpoch"));
            }
            // A busy audio system blocks the start only when the microphone is wanted; under the
            // capture protocol a camera-only start is allowed during a call.
            if (audioBusy() && (!captureProtocol || capture.microphone())) throw new IllegalStateException("AUDIO_IN_USE");
            // A ticket left over from a preparation preview is reused; otherwise one is acquired
            // from the shared lifecycle.
            if (rtcTicket == null) rtcTicket = RTC.acquire();
            previewOnly = false; deviceId = ticket.optString("deviceId");
            // Device credentials are kept only when a device id was supplied; refreshApplied and
            // observeHealth choose the device endpoints by whether they are set.
            deviceToken = deviceId.isEmpty() ? "" : token; origin = LiveSessionPolicy.origin(nextOrigin, debug);
            // policy.begin returns the new owner generation that later asynchronous work compares
            // against. The start callback is answered when the channel is joined or when the
            // session stops.
            session = id; nativeToken = token; generation = policy.begin(session); invalidateFirstStats(); startCallback = callback;
            captureDiagnosticsRequested = Boolean.TRUE.equals(request.opt("captureDiagnostics"));
            // refresh(true) fetches the first grant; fallbackAllowed true sends a successful
            // result to requestPermissions and makes any error stop the session.
            diagnostics = null; layout(request.optJSONObject("frame")); refresh(true);
        } catch (Exception error) {
            // known() passes through only listed error codes and turns everything else, including
            // JSON errors, into INVALID_REQUEST.
            if (presentationAction) replyPresentation(callback, false, known(error.getMessage()));
            else if (ownerId != null) LiveViewerController.reply(callback, ownerId, false, known(error.getMessage()), "STOPPED");
            else reply(callback, false, known(error.getMessage()));
        }
    }

    /**
     * Audio counts as busy while any host interruption is active, or when the system audio mode is
     * anything other than normal, such as during a phone or VoIP call.
     */
    private boolean audioBusy() {
        if (!hostAudioInterruptions.isEmpty()) return true;
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return audio != null && audio.getMode() != AudioManager.MODE_NORMAL;
    }

    /**
     * Both flags must be actual JSON booleans; a string such as "true" or a missing key fails as
     * INVALID_CAPTURE_POLICY. Returns microphone at index 0 and camera at index 1.
     */
    private static boolean[] captureValues(JSONObject policy) {
        if (policy == null || !(policy.opt("microphoneEnabled") instanceof Boolean)
                || !(policy.opt("cameraEnabled") instanceof Boolean))
            throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
        return new boolean[]{policy.optBoolean("microphoneEnabled"), policy.optBoolean("cameraEnabled")};
    }

    /**
     * Only capture protocol version 1 is accepted; a missing or non-numeric value fails in integer
     * with INVALID_CAPTURE_POLICY.
     */
    private static void captureVersion(JSONObject request) {
        if (integer(request, "captureProtocolVersion") != 1L)
            throw new IllegalArgumentException("UNSUPPORTED_CAPTURE_PROTOCOL");
    }

    /**
     * Accepts a non-negative whole JSON number no larger than 2^53 - 1, the largest integer a
     * JavaScript number holds exactly. For example 3 and 3.0 give 3, while 3.5, -1, NaN and the
     * string "3" are rejected.
     */
    private static long integer(JSONObject request, String name) {
        Object value = request.opt(name);
        if (!(value instanceof Number)) throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < 0 || number > 9007199254740991d || Math.floor(number) != number)
            throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
        return ((Number) value).longValue();
    }

    /**
     * The page confirms the operation and revision it has seen. When the acknowledgement moves the
     * capture operation, per-operation state follows it: stats are reset, an armed audio
     * confirmation and a pending facing check move to the new operation, and an interruption that
     * is still current is reported to the server again.
     */
    private void acknowledgeMedia(JSONObject request, Response callback) {
        if (!captureProtocol || session == null && !previewOnly) throw new IllegalStateException("CAPTURE_NOT_ACTIVE");
        captureVersion(request); long oldOperation = capture.operation();
        boolean ok = capture.acknowledge(
                integer(request, "operationGeneration"), integer(request, "mediaStateRevision"), integer(request, "controllerEpoch"));
        if (ok && capture.operation() != oldOperation) {
            invalidateFirstStats();
            migrateAudioConfirmation(oldOperation);
            clearCaptureAudioEvidence();
            rearmCameraFacingCheck(oldOperation);
            if (negativeCurrent(generation, capture.operation(), capture.deadline())) observeHealth("INTERRUPTED");
        }
        // A pending resume that targeted the old operation now targets the new one, so
        // publishPhase can still recognize the recovery.
        if (ok && resumeRequested && resumeOperation == oldOperation) resumeOperation = capture.operation();
        reply(callback, ok, ok ? "OK" : "STALE_MEDIA_STATE");
    }

    /**
     * Opens a local camera and microphone preview without a session. The engine is told not to
     * publish audio or video and to stop audio capture, and the start callback is answered with OK
     * from the permission flow once permissions are granted.
     */
    private void preparePreview(JSONObject request, Response callback) throws Exception {
        if (session != null || previewOnly) throw new IllegalStateException("LIVE_BUSY");
        String id = request.optString("preparationId");
        if (!id.matches("[A-Za-z0-9_-]{1,80}")) throw new IllegalArgumentException("INVALID_PREPARATION");
        captureVersion(request); long operation = integer(request, "operationGeneration");
        boolean[] values = captureValues(request.optJSONObject("initialCapturePolicy"));
        if (values[0] && audioBusy()) throw new IllegalStateException("AUDIO_IN_USE");
        viewer.stop("PREPARATION_START");
        // A preview has no ticket revision or controller epoch, so both start at 0.
        rtcTicket = RTC.acquire(); preparationId = id; previewOnly = true; captureProtocol = true;
        capture.begin(values[0], values[1], operation, 0, 0);
        layout(request.optJSONObject("frame")); beginFirstFailure();
        engine = AliRtcEngine.getInstance(activity.getApplicationContext());
        audioCall(1, 1, 0, engine.publishLocalAudioStream(false));
        engine.publishLocalVideoStream(false);
        engine.enableLocalVideo(false);
        audioCall(1, 3, 0, engine.stopAudioCapture());
        startCallback = callback; requestCapturePermissions();
    }

    /**
     * Applies a new device policy from the page. Switching a device off takes effect on the engine
     * before the policy is updated, so the device stops even if the command is later rejected as
     * stale; switching a device on while backgrounded is refused.
     */
    private void controlCapture(JSONObject request, Response callback, boolean resume) throws Exception {
        if (!captureProtocol || session == null && !previewOnly) throw new IllegalStateException("CAPTURE_NOT_ACTIVE");
        captureVersion(request); boolean[] values = captureValues(request.optJSONObject("capturePolicy"));
        long operation = integer(request, "operationGeneration");
        long revision = request.has("mediaStateRevision") ? integer(request, "mediaStateRevision") : capture.revision();
        long controllerEpoch = request.has("controllerEpoch") ? integer(request, "controllerEpoch") : capture.epoch();
        // Omitted revision and epoch default to the current ones, but an explicit epoch that
        // differs is rejected as stale.
        if (controllerEpoch != capture.epoch()) throw new IllegalStateException("STALE_CONTROLLER_EPOCH");
        if (resume && !hostAudioInterruptions.isEmpty()) throw new IllegalStateException("AUDIO_IN_USE");
        if (!foreground && (values[0] && !capture.microphone() || values[1] && !capture.camera()))
            throw new IllegalStateException("CAPTURE_REQUIRES_FOREGROUND");
        cancelCameraFacingCheck();
        if (diagnostics != null) diagnostics.controlWindow();
        // Bumping the source version makes engine stats already in flight for the old source get
        // ignored.
        captureSourceVersion++; invalidateFirstStats();
        if (!values[0] && engine != null && microphoneCaptured) {
            int publish = audioCall(2, 1, 0, engine.publishLocalAudioStream(false));
            int stop = audioCall(2, 3, 0, engine.stopAudioCapture());
            microphoneCaptured = false;
            // A failed stop cannot be left half-done, so the whole session is stopped and the
            // request fails.
            if (publish != 0 || stop != 0) { stop("CAPTURE_STOP_FAILED", true); throw new IllegalStateException("CAPTURE_STOP_FAILED"); }
        }
        if (!values[1] && engine != null && cameraCaptured) {
            rememberCameraDirection();
            int disable = engine.enableLocalVideo(false); engine.stopPreview();
            cameraCaptured = false;
            if (disable != 0) { stop("CAPTURE_STOP_FAILED", true); throw new IllegalStateException("CAPTURE_STOP_FAILED"); }
        }
        long oldOperation = capture.operation();
        // The capture policy may refuse the command as out of date; when it does and capture is
        // not interrupted, applyCapture brings the engine back in line with the policy still in
        // force, since the block above may already have switched a device off.
        boolean accepted = capture.command(values[0], values[1], operation, revision, controllerEpoch);
        if (capture.operation() != oldOperation) { invalidateFirstStats(); clearCaptureAudioEvidence(); }
        if (!accepted) {
            if (!capture.interrupted()) applyCapture(false);
            reply(callback, false, "STALE_MEDIA_STATE"); return;
        }
        if (resume) {
            // Resuming needs the foreground and a recovery deadline that has not passed; otherwise
            // the page gets RECOVERY_EXPIRED and the interruption stands.
            if (!foreground || !capture.resume(System.currentTimeMillis())) { reply(callback, false, "RECOVERY_EXPIRED"); return; }
            resumeRequested = true; resumeOperation = capture.operation();
        }
        // Outside a resume, an interrupted capture only records the policy; devices stay off until
        // recovery.
        if (capture.interrupted() && !resume) { reply(callback, true, "INTERRUPTED"); return; }
        if (!foreground) {
            // In the background devices are applied at once with no permission request; the reply
            // is OK only when the background audio service is carrying the session.
            applyCapture(false); reply(callback, true, backgroundMediaActive ? "OK" : "INTERRUPTED"); return;
        }
        // PROCESSING tells the page that a permission dialog is open and the result will follow
        // through permissionsResult.
        requestCapturePermissions(); reply(callback, true, permissionPending ? "PROCESSING" : "OK");
    }

    /**
     * Asks only for permissions that the current policy needs and that are not yet granted. In the
     * background the request is deferred until onResume, and only one dialog is requested at a
     * time.
     */
    private void requestCapturePermissions() {
        if (!foreground) { permissionNeedsForeground = true; return; }
        List<String> missing = new ArrayList<>();
        if (capture.microphone()) missing.add(Manifest.permission.RECORD_AUDIO);
        if (capture.camera()) missing.add(Manifest.permission.CAMERA);
        missing.removeIf(permission -> activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        if (!missing.isEmpty()) {
            if (permissionPending) return;
            permissionPending = true; permissionOperation = capture.operation();
            activity.requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST); return;
        }
        // A session that has a grant but no channel has not been set up yet, so granted
        // permissions lead to initialize; otherwise devices are applied and a waiting preview
        // request is answered.
        if (session != null && !joined && grant != null && channel.isEmpty()) initialize();
        else { applyCapture(resumeRequested); if (previewOnly) { reply(startCallback, true, "OK"); startCallback = null; } }
    }

    /**
     * Pushes the capture policy to the engine. It works out which devices should run given
     * foreground, background service and interruption state, changes only those that differ from
     * the last applied values, publishes placeholder frames when the camera is off but video is
     * published, and reopens the camera only after the placeholder source has drained.
     */
    private void applyCapture(boolean allowResumedStart) {
        if (engine == null || !captureProtocol) return;
        if (!authorized()) { stop("ACCOUNT_OR_PAGE_CHANGED", true); return; }
        // In the background, capture is allowed only while the microphone service reports ready
        // for this session.
        boolean backgroundMedia = !foreground && backgroundMediaActive
                && LiveMicrophoneService.ready(session);
        // An interrupted capture stays off unless the caller is completing a resume.
        boolean allowed = (foreground || backgroundMedia) && (!capture.interrupted() || allowResumedStart);
        boolean microphone = allowed && capture.microphone();
        // The camera never runs in the background, even when the policy has it on.
        boolean nextCamera = allowed && foreground && capture.camera();
        // A preview never publishes video, placeholder frames included.
        boolean video = !previewOnly && allowed;
        boolean microphoneChanged = !captureApplied || microphone != appliedMicrophone;
        boolean cameraSourceChanged = !captureApplied || nextCamera != appliedCamera
                || video != appliedVideoPublishing || cameraDrainPending;
        // True only when a microphone that was applied as off is now turned on; that transition
        // arms the five-second audio confirmation below.
        boolean requestedUnmute = captureApplied && !appliedMicrophone && microphone && microphoneChanged;
        // A camera source change gets a new source version, which also stamps the drain callback
        // so a superseded drain does nothing.
        long cameraSourceOperation = cameraSourceChanged ? ++captureSourceVersion : captureSourceVersion;
        if (cameraSourceChanged) { invalidateFirstStats(); cancelCameraFacingCheck(); }
        // The foreground microphone service is started while publishing so audio can continue if
        // the app is backgrounded later.
        if (microphone && !previewOnly && foreground) {
            LiveMicrophoneService.start(activity.getApplicationContext(), session);
        }
        // Marks that the policy wants the camera but it is held off only because the app is in the
        // background with audio continuing.
        cameraSuspendedForBackground = !foreground && backgroundMediaActive && capture.camera();
        int microphoneResult = 0, microphoneMixResult = 0, cameraPublishResult = 0;
        boolean microphoneOn = microphone, cameraOn = nextCamera;
        readiness.requirements(microphoneOn, !previewOnly, cameraOn);
        if (microphoneChanged || cameraSourceChanged) clearCaptureAudioEvidence();
        if (microphoneChanged) clearAudioConfirmation();
        if (cameraSourceChanged) {
            videoEvidenceAt = 0;
            firstVideoBytes = -1L; firstSendFps = -1L; firstEncodeFps = -1L; firstCaptureFps = -1L; firstVideoStatsAt = 0L;
        }
        if (microphoneChanged || cameraSourceChanged) {
            firstAudioPackets = -1L; firstAudioBitrate = -1L; firstAudioStatsAt = 0L;
        }
        // Resetting the last send time lets the next healthy publishPhase report health
        // immediately instead of waiting out the two-second spacing.
        lastHealthSent = 0;
        if (microphoneChanged) {
            // The stream is published only outside preview; capture is started or stopped to match
            // the target, and the microphone counts as captured only when both calls return 0.
            microphoneResult = audioCall(3, 1, !previewOnly && microphoneOn ? 1 : 0, engine.publishLocalAudioStream(!previewOnly && microphoneOn));
            microphoneMixResult = microphoneOn ? audioCall(3, 2, 1, engine.startAudioCapture()) : audioCall(3, 3, 0, engine.stopAudioCapture());
            microphoneCaptured = microphoneOn && microphoneResult == 0 && microphoneMixResult == 0;
        }
        // Either audio call failing ends the session, before any applied flag is updated.
        if (microphoneResult != 0 || microphoneMixResult != 0) { stop("CAPTURE_FAILED", true); return; }
        captureApplied = true; appliedMicrophone = microphoneOn; appliedCamera = cameraOn; appliedVideoPublishing = video;
        // The confirmation is armed for the current operation, owner, media generation and source,
        // for five seconds of elapsed realtime; audioConfirmationCurrent checks all of these
        // stamps.
        if (requestedUnmute && !previewOnly && !audioPublishBanned && microphoneCaptured
                && audioPermission()) {
            audioConfirmationOperation = capture.operation();
            audioConfirmationOwner = generation; audioConfirmationMedia = mediaGeneration;
            audioConfirmationSource = captureSourceVersion;
            audioConfirmationDeadline = SystemClock.elapsedRealtime() + 5000L;
            readiness.audioConfirmation(true);
        }
        // With no camera source change the camera is left as it is and only the view and failure
        // checks run.
        if (!cameraSourceChanged) { finishCapture(microphoneOn, cameraOn); return; }
        if (!cameraOn) {
            rememberCameraDirection();
            // The camera is switched off; its direction is remembered first so a later reopen
            // restores the same facing.
            int disable = engine.enableLocalVideo(false); engine.stopPreview(); firstPreviewBound = 0; cameraCaptured = false;
            if (disable != 0 || !microphoneOn && microphoneMixResult != 0) { stop("CAPTURE_STOP_FAILED", true); return; }
            // When video is still published, placeholder frames replace the camera; a placeholder
            // failure is emitted as FAILED and then turns into an interruption.
            if (!previewOnly && allowed) {
                cameraPublishResult = engine.publishLocalVideoStream(true);
                if (cameraPublishResult != 0) { stop("CAPTURE_FAILED", true); return; }
                if (!placeholder.active()) placeholder.start(engine, result -> {
                    if (result != 0) { healthAt = System.currentTimeMillis(); emit("FAILED", "PLACEHOLDER_FRAME_FAILED"); interrupted("PLACEHOLDER_FRAME_FAILED"); }
                });
            } else { placeholder.stop(); engine.publishLocalVideoStream(false); }
            finishCapture(microphoneOn, cameraOn); return;
        }
        // Wait for the placeholder source to drain before reopening the camera.
        if (placeholder.active() || cameraDrainPending) {
            // The engine and source version are captured so the drain callback does nothing if the
            // engine was replaced or the source changed while waiting.
            AliRtcEngine capturedEngine = engine;
            cameraDrainPending = true;
            // The camera counts as off until the drain completes and finishCameraDrain reopens it.
            cameraCaptured = false;
            placeholder.afterStop(() -> finishCameraDrain(capturedEngine, cameraSourceOperation, microphoneOn));
            return;
        }
        // No placeholder is active here; stop is still called before the camera source takes over.
        placeholder.stop();
        openInternalCamera(); finishCapture(microphoneOn, cameraOn);
    }

    /**
     * Runs on the main looper after placeholder frames have stopped. The drain flag clears only
     * for the engine and source it was scheduled for, and the camera reopens only if the app is
     * still in the foreground, the camera is still wanted and capture is not interrupted without a
     * resume; a missing camera permission or lost authorization stops the session.
     */
    private void finishCameraDrain(AliRtcEngine capturedEngine, long operation, boolean microphoneOn) {
        main.post(() -> {
            if (engine == capturedEngine && captureSourceVersion == operation) cameraDrainPending = false;
            if (engine != capturedEngine || captureSourceVersion != operation
                    || closed || !foreground || !capture.camera()
                    || capture.interrupted() && !resumeRequested) return;
            if (!authorized() || activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) { stop("PERMISSION_DENIED", true); return; }
            openInternalCamera(); finishCapture(microphoneOn, true);
        });
    }

    final boolean audioPermission() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clears audio evidence timestamps and samples, so publishing must be proven again with fresh
     * audio.
     */
    private void clearCaptureAudioEvidence() {
        audioEvidenceAt = 0;
        readiness.resetAudioSamples();
    }

    /**
     * Disarms the confirmation and clears all its stamps.
     */
    final void clearAudioConfirmation() {
        audioConfirmationOperation = -1L; audioConfirmationDeadline = 0L;
        audioConfirmationSource = audioConfirmationMedia = audioConfirmationOwner = 0L;
        readiness.audioConfirmation(false);
    }

    /**
     * True only while the five-second window is open, every stamp taken when it was armed still
     * matches, and the microphone is still wanted, applied, captured, permitted and not banned.
     */
    final boolean audioConfirmationCurrent() {
        return audioConfirmationDeadline > SystemClock.elapsedRealtime()
                && audioConfirmationOwner == generation && audioConfirmationMedia == mediaGeneration
                && audioConfirmationSource == captureSourceVersion
                && policy.current(audioConfirmationOwner) && !closed && engine != null && authorized()
                && captureApplied && appliedMicrophone && capture.microphone()
                && microphoneCaptured && !capture.interrupted() && !permissionPending
                && audioPermission() && !audioPublishBanned;
    }

    /**
     * Carries an armed confirmation over to a new capture operation if it was armed for the old
     * one and is still valid; a confirmation that is no longer valid is cleared instead.
     */
    private void migrateAudioConfirmation(long oldOperation) {
        if (audioConfirmationOperation != oldOperation) return;
        if (!audioConfirmationCurrent()) { clearAudioConfirmation(); return; }
        audioConfirmationOperation = capture.operation();
    }

    /**
     * Switches the engine from the external placeholder source back to the camera, restores the
     * remembered facing, then enables video, makes sure a texture view exists, binds it, starts
     * capture, publishing (not in preview) and preview. The camera counts as captured only when
     * capture, publish and preview all return 0, and only then is a facing check scheduled.
     */
    private void openInternalCamera() {
        try {
            engine.setExternalVideoSource(false, false,
                    AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera,
                    AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill);
            facingRecord(6, rememberedCameraDirection(), null, 0, 0);
        } catch (RuntimeException exception) { facingRecord(6, null, null, -1, 0); stop("CAPTURE_FAILED", true); return; }
        // The expected direction is read before restoring so the facing check compares against
        // what was requested.
        AliRtcEngine.AliRtcCameraDirection expectedDirection = rememberedCameraDirection();
        if (restoreCameraDirection() != 0) { stop("CAPTURE_FAILED", true); return; }
        if (engine.enableLocalVideo(true) != 0) { stop("CAPTURE_FAILED", true); return; }
        // A label view, shown when the camera was off, cannot render video, so it is replaced by a
        // texture view.
        if (localView == null || !(localView instanceof TextureView)) {
            if (localView != null) surface.removeView(localView);
            localView = engine.createRenderTextureView(activity); surface.addView(localView);
        }
        int view = engine.setLocalViewConfig(canvas(localView), AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        int capture = engine.enableVideoCapture(true);
        int publish = engine.publishLocalVideoStream(!previewOnly);
        int preview = engine.startPreview();
        cameraCaptured = capture == 0 && publish == 0 && preview == 0;
        if (preview == 0 && diagnostics != null) diagnostics.videoStage(1);
        observeFirstView(view, preview);
        // A failed view binding is recorded as critical but does not stop the session;
        // cameraCaptured ignores it.
        if (view != 0) firstCritical(8, view);
        if (cameraCaptured) scheduleCameraFacingCheck(expectedDirection);
    }

    private boolean cameraPermission() {
        return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Ties a remembered camera direction to one session generation or one preparation; in any
     * other state the identity is empty and nothing is remembered.
     */
    private String cameraIdentity() {
        if (session != null) return session + ":" + generation;
        if (previewOnly && !preparationId.isEmpty()) return "preview:" + preparationId;
        return "";
    }

    /**
     * Reads and saves the current camera direction only when it comes from a live, authorized,
     * captured camera with no placeholder active. Otherwise a skip code from 1 to 10 is recorded,
     * in the order of the checks; an unknown direction reported by the engine is recorded with
     * skip code 11 and not saved.
     */
    private void rememberCameraDirection() {
        String identity = cameraIdentity();
        int skip = identity.isEmpty() ? 1
                : engine == null ? 2
                : closed ? 3
                : switching ? 4
                : !foreground ? 5
                : !authorized() ? 6
                : !cameraPermission() ? 7
                : !cameraCaptured ? 8
                : placeholder.active() ? 9
                : session != null && !policy.current(generation) ? 10
                : 0;
        if (skip != 0) {
            facingRecord(1, savedCameraDirection, null, 0, skip); return;
        }
        AliRtcEngine.AliRtcCameraDirection observed = engine.getCurrentCameraDirection();
        facingRecord(1, savedCameraDirection, observed, 0, validCameraDirection(observed) ? 0 : 11);
        if (observed == AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR
                || observed == AliRtcEngine.AliRtcCameraDirection.CAMERA_FRONT) {
            savedCameraDirection = observed;
            savedCameraIdentity = identity;
        }
    }

    /**
     * A direction saved under another identity is discarded, so a new session or preparation
     * starts with the engine default facing.
     */
    private AliRtcEngine.AliRtcCameraDirection rememberedCameraDirection() {
        if (!savedCameraIdentity.equals(cameraIdentity())) {
            savedCameraDirection = null;
            savedCameraIdentity = "";
        }
        return savedCameraDirection;
    }

    /**
     * Returns 0 when nothing is remembered, -1 when the context no longer allows camera changes,
     * and otherwise the engine's configuration result; openInternalCamera treats any non-zero
     * value as a capture failure.
     */
    private int restoreCameraDirection() {
        AliRtcEngine.AliRtcCameraDirection direction = rememberedCameraDirection();
        if (direction == null) return 0;
        if (engine == null || closed || switching || !foreground || !authorized()
                || !cameraPermission() || session != null && !policy.current(generation)) {
            return -1;
        }
        AliRtcEngine.AliEngineCameraCapturerConfiguration configuration =
                new AliRtcEngine.AliEngineCameraCapturerConfiguration();
        configuration.preference =
                AliRtcEngine.AliRtcCaptureOutputPreference.ALIRTC_CAPTURER_OUTPUT_PREFERENCE_PERFORMANCE;
        configuration.fps = CAMERA_FPS;
        configuration.cameraDirection = direction;
        int result = engine.setCameraCapturerConfiguration(configuration);
        facingRecord(2, direction, null, result, 0);
        return result;
    }

    // Only rear and front count as a known camera direction.
    private static boolean validCameraDirection(AliRtcEngine.AliRtcCameraDirection direction) {
        return direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR
                || direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_FRONT;
    }

    /**
     * Encodes a direction for diagnostics: 1 rear, 2 front, 0 for null or any other value.
     */
    private static int cameraDirectionNumber(AliRtcEngine.AliRtcCameraDirection direction) {
        return direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_REAR ? 1
                : direction == AliRtcEngine.AliRtcCameraDirection.CAMERA_FRONT ? 2 : 0;
    }

    /**
     * Phases used by callers: 1 remember, 2 restore configuration, 3 facing check, 4 corrective
     * switch, 5 check after correction or giving up, 6 camera open. The second-to-last value
     * records whether the saved direction belongs to the current identity.
     */
    private void facingRecord(int phase, AliRtcEngine.AliRtcCameraDirection requested,
            AliRtcEngine.AliRtcCameraDirection observed, int code, int skip) {
        if (diagnostics != null) {
            diagnostics.record(LivePublishDiagnostics.Event.CAMERA_FACING, phase, capture.operation(),
                    mediaGeneration, captureSourceVersion, cameraDirectionNumber(requested),
                    cameraDirectionNumber(observed),
                    !savedCameraIdentity.isEmpty() && savedCameraIdentity.equals(cameraIdentity()) ? 1L : 0L,
                    code, skip);
        }
    }

    /**
     * Bumping the serial invalidates every facing check already created, including one that is
     * running or has rescheduled itself, not only the one stored as pending.
     */
    private void cancelCameraFacingCheck() {
        cameraFacingSerial++;
        if (cameraFacingPending != null) main.removeCallbacks(cameraFacingPending);
        cameraFacingPending = null;
    }

    /**
     * The first check runs 250 ms after the camera opens, giving the engine time to report its
     * direction.
     */
    private void scheduleCameraFacingCheck(AliRtcEngine.AliRtcCameraDirection requested) {
        cancelCameraFacingCheck();
        CameraFacingCheck check = new CameraFacingCheck(
                new CameraFacingAttempt(requested), capture.operation());
        cameraFacingPending = check;
        main.postDelayed(check, 250L);
    }

    /**
     * When the capture operation advances, a pending facing check would stop matching. This keeps
     * the same attempt, with its deadline and attempt count, and binds it to the new operation,
     * but only if the pending check was for the old operation, its context is still current and it
     * has time left.
     */
    private void rearmCameraFacingCheck(long oldOperation) {
        if (!(cameraFacingPending instanceof CameraFacingCheck)) return;
        CameraFacingCheck pending = (CameraFacingCheck) cameraFacingPending;
        if (pending.operation != oldOperation || !pending.contextCurrent()
                || !pending.attempt.withinDeadline()) return;
        CameraFacingAttempt attempt = pending.attempt;
        cancelCameraFacingCheck();
        CameraFacingCheck rearmed = new CameraFacingCheck(
                attempt, capture.operation());
        cameraFacingPending = rearmed;
        main.postDelayed(rearmed, 250L);
    }

    /**
     * When no local view exists a label is shown instead. A requested device that did not start
     * fails the whole session; otherwise a preview emits PREVIEW.
     */
    private void finishCapture(boolean microphoneOn, boolean cameraOn) {
        if (engine == null) return;
        if (localView == null) { localView = label("摄像头已关闭"); surface.addView(localView); }
        localView.setVisibility(cameraOn ? View.VISIBLE : View.INVISIBLE);
        position(); healthAt = System.currentTimeMillis();
        if (microphoneOn && !microphoneCaptured || cameraOn && !cameraCaptured) {
            emit("FAILED", "CAPTURE_FAILED"); observeHealth("FAILED"); stop("CAPTURE_FAILED", true);
        }
        else if (previewOnly) emit("PREVIEW", "OK");
    }

    /**
     * Reports each device in order of precedence: interrupted, off by user, preview, then
     * publishing or starting when captured, and failed when a wanted device is not captured.
     */
    private JSONObject captureState() throws Exception {
        String publisherState = phase();
        boolean publishing = "PUBLISHING".equals(publisherState);
        return new JSONObject()
                .put("microphone", capture.interrupted() ? "INTERRUPTED" : !capture.microphone() ? "OFF_BY_USER" : previewOnly ? "PREVIEW" : microphoneCaptured ? publishing ? "PUBLISHING" : "STARTING" : "FAILED")
                .put("camera", capture.interrupted() || cameraSuspendedForBackground ? "INTERRUPTED" : !capture.camera() ? "OFF_BY_USER" : previewOnly ? "PREVIEW" : cameraCaptured ? publishing ? "PUBLISHING" : "STARTING" : "FAILED")
                .put("placeholder", !placeholder.active() ? "OFF_BY_USER" : publishing ? "PUBLISHING" : "STARTING");
    }

    /**
     * Adds the capture protocol fields to an outgoing payload; reply always calls it, and emit
     * calls it under the capture protocol.
     */
    private JSONObject captureReceipt(JSONObject payload) throws Exception {
        if (session != null) payload.put("sessionId", session);
        return payload.put("captureProtocolVersion", 1)
                .put("operationGeneration", capture.operation()).put("mediaStateRevision", capture.revision())
                .put("controllerEpoch", capture.epoch()).put("preparationId", preparationId)
                .put("captureState", captureState()).put("nativeHealthGeneration", capture.health())
                .put("nativeHealthAt", healthAt).put("interruptedAt", capture.interruptedAt()).put("recoveryDeadline", capture.deadline())
                .put("appForeground", foreground).put("cameraSuspendedForBackground", cameraSuspendedForBackground)
                .put("backgroundAudioPublishingReady", LiveMicrophoneService.ready(session));
    }

    /**
     * Reports native health to the server's device observe endpoint, which needs device
     * credentials. All values are read on the main looper before the request is queued, so the
     * network thread only uses the snapshot; after a successful PUBLISHING report a pending resume
     * is cleared, but only if the owner and operation are still current.
     */
    private void observeHealth(String negativeState) {
        if (deviceId.isEmpty() || deviceToken.isEmpty() || session == null
                || network.isShutdown()) return;
        try {
            // Device flags are reported as publishing only when the caller reports PUBLISHING and
            // readiness agrees; a negative report sends them all as false.
            boolean publishing = "PUBLISHING".equals(negativeState) && "PUBLISHING".equals(readiness.phase());
            boolean shouldResume = resumeRequested; long operation = capture.operation(); long owner = generation;
            JSONObject body = new JSONObject().put("operationGeneration", operation)
                    .put("nativeHealthGeneration", capture.health()).put("nativeHealthAt", System.currentTimeMillis())
                    .put("state", negativeState).put("resumeRequested", shouldResume)
                    .put("microphonePublishing", publishing && microphoneCaptured)
                    .put("cameraPublishing", publishing && cameraCaptured).put("screenPublishing", false)
                    .put("placeholderPublishing", publishing && placeholder.active())
                    .put("appForeground", foreground)
                    .put("cameraSuspendedForBackground", cameraSuspendedForBackground)
                    .put("backgroundAudioPublishingReady", LiveMicrophoneService.ready(session))
                    .put("backgroundAudioPublishing", publishing && !foreground && backgroundMediaActive
                            && microphoneCaptured && placeholder.active());
            String requestOrigin = origin, id = deviceId, token = deviceToken;
            long health = capture.health(); LivePublishDiagnostics requestOwner = diagnostics;
            LivePublisherFirstFailure firstOwner = firstFailure; long[] firstEpoch = firstTuple();
            long requestQueuedAt = SystemClock.elapsedRealtime(); firstObserveCount++;
            observeFirstHttp(firstOwner, 2, 1, 0, 0, 0, firstEpoch);
            network.execute(() -> {
                long queueAge = Math.max(0, SystemClock.elapsedRealtime() - requestQueuedAt);
                try {
                    if (requestOwner != null) requestOwner.record(LivePublishDiagnostics.Event.CAPTURE_OBSERVE,
                            1L, operation, health, 0L, 0L);
                    devicePost(requestOrigin, id, "observe", token, body, status -> {
                        observeFirstHttp(firstOwner, 2, 2, status, 0, queueAge, firstEpoch);
                        if (requestOwner != null) requestOwner.record(LivePublishDiagnostics.Event.CAPTURE_OBSERVE,
                                3L, operation, health, status, 0L);
                    });
                    if (requestOwner != null) requestOwner.record(LivePublishDiagnostics.Event.CAPTURE_OBSERVE,
                            2L, operation, health, 0L, 0L);
                    if (shouldResume && publishing) main.post(() -> {
                        if (policy.current(owner)
                                && capture.resumeCurrent(operation)) resumeRequested = false;
                    });
                } catch (Exception error) {
                    // Result codes for diagnostics: 1 revoked, 3 invalid grant, 5 stale
                    // generation, 6 stale health, 2 any other server failure, 4 any non-server
                    // exception.
                    int result = error instanceof MediaFailure
                            ? "MEDIA_SESSION_REVOKED".equals(((MediaFailure) error).code) ? 1
                            : "INVALID_MEDIA_GRANT".equals(((MediaFailure) error).code) ? 3
                            : "MEDIA_GENERATION_STALE".equals(((MediaFailure) error).code) ? 5
                            : "MEDIA_HEALTH_STALE".equals(((MediaFailure) error).code) ? 6
                            : 2
                            : 4;
                    observeFirstHttp(firstOwner, 2, 3, 0,
                            error instanceof MediaFailure ? firstReason(((MediaFailure) error).code) : 99,
                            queueAge, firstEpoch);
                    if (requestOwner != null) requestOwner.record(LivePublishDiagnostics.Event.CAPTURE_OBSERVE,
                            4L, operation, health, 0L, result);
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Decides whether an INTERRUPTED report still describes the live state: same owner and
     * operation, still interrupted with no resume and no device captured, the same recovery
     * deadline still in the future, and a grant that has not expired.
     */
    private boolean negativeCurrent(long owner, long operation, long deadline) {
        long now = System.currentTimeMillis();
        return policy.current(owner) && !closed && captureProtocol && session != null && trusted.getAsBoolean()
                && capture.interrupted() && !resumeRequested && !microphoneCaptured && !cameraCaptured
                && capture.resumeCurrent(operation) && capture.deadline() == deadline
                && deadline > now && (expiresAt <= 0 || now < expiresAt);
    }

    /**
     * Without the capture protocol or a session, an interruption simply stops. Repeated
     * interruptions while already interrupted are ignored unless a resume was in progress. All
     * devices are released, the interruption is emitted and reported, and a recovery expiry is
     * scheduled for the deadline.
     */
    final void interrupted(String code) {
        if (!captureProtocol || session == null) { stop(code, true); return; }
        if (capture.interrupted() && !resumeRequested) return;
        firstCritical(3, firstReason(code));
        cancelCameraFacingCheck(); rememberCameraDirection();
        long now = System.currentTimeMillis(); capture.interrupt(now);
        resumeRequested = false; permissionPending = false; cameraSuspendedForBackground = false;
        backgroundMediaActive = false;
        // captureApplied false makes the next applyCapture rebuild both devices from scratch.
        captureSourceVersion++; invalidateFirstStats(); captureApplied = false;
        firstPreviewBound = 0; clearAudioConfirmation(); clearCaptureAudioEvidence();
        placeholder.stop();
        if (engine != null) {
            audioCall(4, 1, 0, engine.publishLocalAudioStream(false));
            audioCall(4, 3, 0, engine.stopAudioCapture());
            engine.enableLocalVideo(false); engine.stopPreview(); engine.publishLocalVideoStream(false);
            audioCall(4, 5, 0, engine.abandonAudioFocus());
        }
        cameraCaptured = microphoneCaptured = false; healthAt = now;
        emit("INTERRUPTED", code); observeHealth("INTERRUPTED");
        long owner = generation, deadline = capture.deadline();
        // The delay is at least 1 ms, so a deadline already reached still expires through a posted
        // task.
        long delay = Math.max(1, deadline - now);
        main.postDelayed(() -> expireRecovery(owner, deadline), delay);
    }

    /**
     * Stops only if the same session is still interrupted with the same deadline and that deadline
     * has passed; a resume or a new interruption with a new deadline makes this task do nothing.
     */
    private void expireRecovery(long owner, long deadline) {
        if (!policy.current(owner) || !capture.interrupted()
                || capture.deadline() != deadline || System.currentTimeMillis() < deadline) return;
        stop("RECOVERY_EXPIRED", true);
    }

    /**
     * Fetches a fresh grant. polling keeps at most one fetch in flight, and a dead background
     * service, lost trust or an expired grant end or interrupt the session before any request is
     * sent.
     */
    final void refresh(boolean fallbackAllowed) {
        if (session == null || closed || polling) return;
        if (backgroundMediaActive && !LiveMicrophoneService.ready(session)) {
            interrupted("BACKGROUND_SERVICE_STOPPED"); return;
        }
        if (!trusted.getAsBoolean()) { stop("ACCOUNT_OR_PAGE_CHANGED", true); return; }
        long now = System.currentTimeMillis();
        if (expiresAt > 0 && now >= expiresAt) { stop("MEDIA_AUTH_EXPIRED", true); return; }
        polling = true; long owner = generation; String requestOrigin = origin, requestToken = nativeToken;
        LivePublisherFirstFailure firstOwner = firstFailure; long[] firstEpoch = firstTuple();
        long requestQueuedAt = SystemClock.elapsedRealtime(); firstRefreshCount++;
        observeFirstHttp(firstOwner, 1, 1, 0, 0, 0, firstEpoch);
        network.execute(() -> refreshApplied(requestQueuedAt, requestOrigin, requestToken,
                firstOwner, firstEpoch, owner, fallbackAllowed));
    }

    /**
     * Runs on the network thread. Sessions with a device id use the device refresh endpoint,
     * others the native token endpoint; the result or error code is posted back and ignored there
     * if the session owner has changed.
     */
    private void refreshApplied(long requestQueuedAt, String requestOrigin, String requestToken,
            LivePublisherFirstFailure firstOwner, long[] firstEpoch, long owner, boolean fallbackAllowed) {
        long queueAge = Math.max(0, SystemClock.elapsedRealtime() - requestQueuedAt);
        JSONObject value = null; String error = null;
        try {
            value = deviceId.isEmpty() ? post(requestOrigin, "refresh", requestToken, status ->
                    observeFirstHttp(firstOwner, 1, 2, status, 0, queueAge, firstEpoch))
                    : devicePost(requestOrigin, deviceId, "refresh", deviceToken, new JSONObject(), status ->
                    observeFirstHttp(firstOwner, 1, 2, status, 0, queueAge, firstEpoch));
        }
        catch (MediaFailure failure) {
            error = failure.code;
            observeFirstHttp(firstOwner, 1, 3, 0, firstReason(failure.code), queueAge, firstEpoch);
        }
        catch (Exception ignored) {
            error = "NETWORK_UNAVAILABLE";
            observeFirstHttp(firstOwner, 1, 3, 0, 19, queueAge, firstEpoch);
        }
        JSONObject finalValue = value; String finalError = error;
        main.post(() -> {
            if (!policy.current(owner)) return;
            polling = false;
            if (finalError != null) {
                // During periodic polling a transient error only emits RECONNECTING and polls
                // again while the grant is unexpired; a revoked session, an expired grant or an
                // error on the first fetch stops the session.
                if (!fallbackAllowed && !"MEDIA_SESSION_REVOKED".equals(finalError)
                        && System.currentTimeMillis() < expiresAt) { emit("RECONNECTING", finalError); schedulePoll(); }
                else stop(finalError, true);
                return;
            }
            try {
                // A device grant without a mode is treated as VIDEO.
                if (!deviceId.isEmpty() && !finalValue.has("mode")) finalValue.put("mode", "VIDEO");
                validate(finalValue); grant = finalValue; expiresAt = finalValue.getLong("expiresAt");
                // The grant must belong to the current controller epoch.
                if (captureProtocol) {
                    if (integer(finalValue, "controllerEpoch") != capture.epoch()) throw new IllegalArgumentException();
                    long oldHealth = capture.health(), oldOperation = capture.operation();
                    // The server's health and operation generations are seeded into the capture
                    // policy before its media policy is applied.
                    capture.seedHealth(integer(finalValue, "nativeHealthGeneration"));
                    capture.seedOperation(integer(finalValue, "operationGeneration"));
                    if (capture.operation() != oldOperation) invalidateFirstStats();
                    boolean negativeChanged = capture.health() != oldHealth || capture.operation() != oldOperation;
                    if (resumeRequested && resumeOperation == oldOperation) resumeOperation = capture.operation();
                    JSONObject mediaPolicy = finalValue.optJSONObject("initialMedia");
                    if (mediaPolicy == null) throw new IllegalArgumentException();
                    boolean[] values = captureValues(mediaPolicy);
                    // The server's initial media can only switch devices off. For example, with
                    // microphone and camera both on locally and the server sending cameraEnabled
                    // false, cameraOn is false, changed is true, and the command carries operation
                    // + 1.
                    boolean microphoneOn = capture.microphone() && values[0], cameraOn = capture.camera() && values[1];
                    boolean changed = microphoneOn != capture.microphone() || cameraOn != capture.camera();
                    capture.command(microphoneOn, cameraOn, changed ? capture.operation() + 1 : capture.operation(), integer(finalValue, "revision"), capture.epoch());
                    if (capture.operation() != oldOperation) { invalidateFirstStats(); migrateAudioConfirmation(oldOperation); clearCaptureAudioEvidence(); rearmCameraFacingCheck(oldOperation); }
                    if (changed && engine != null) applyCapture(false);
                    if (negativeChanged && negativeCurrent(owner, capture.operation(), capture.deadline())) observeHealth("INTERRUPTED");
                }
                // The placeholder image is loaded or replaced whenever a grant is accepted, before
                // the first join and during polling.
                loadPlaceholder(finalValue);
                if (fallbackAllowed) { requestPermissions(); return; }
                // Any validation or parsing failure above stops the session with
                // INVALID_MEDIA_GRANT.
                apply(finalValue);
            } catch (Exception ignored) { stop("INVALID_MEDIA_GRANT", true); return; }
            schedulePoll();
        });
    }

    /**
     * Rejects a grant that is a simulation, belongs to another session or has expired under
     * LiveSessionPolicy, has an unknown mode, has an empty token or one over 4096 characters, or
     * lists more than 8 peers or a peer id that is not 1 to 64 URL-safe characters.
     */
    private void validate(JSONObject value) throws Exception {
        if (value == null || value.optBoolean("simulation")
                || !LiveSessionPolicy.validGrant(session, value.optString("sessionId"), value.optString("channelId"), value.optString("userId"), value.optLong("expiresAt"), System.currentTimeMillis()))
            throw new IllegalArgumentException();
        if (!"AUDIO".equals(value.optString("mode")) && !"VIDEO".equals(value.optString("mode"))) throw new IllegalArgumentException();
        String token = value.optString("token");
        if (token.isEmpty() || token.length() > 4096) throw new IllegalArgumentException();
        JSONArray peersValue = value.optJSONArray("peers");
        if (peersValue == null || peersValue.length() > 8) throw new IllegalArgumentException();
        for (int i = 0; i < peersValue.length(); i++)
            if (!peersValue.getJSONObject(i).optString("userId").matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException();
    }

    /**
     * Legacy path: the microphone is always needed and the camera only in VIDEO mode; with both
     * granted the engine is set up at once.
     */
    private void requestPermissions() {
        if (captureProtocol) { requestCapturePermissions(); return; }
        boolean video = "VIDEO".equals(grant.optString("mode"));
        boolean granted = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && (!video || activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (granted) initialize();
        else {
            permissionPending = true;
            activity.requestPermissions(video ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA} : new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
        }
    }

    /**
     * Ignores other request codes and results that arrive when no dialog was requested or nothing
     * is active. The legacy path stops on any denial; the capture path turns denied devices off
     * with a new operation, emits FAILED with PERMISSION_DENIED, and carries on with what was
     * granted.
     */
    public void permissionsResult(int requestCode) {
        if (requestCode != PERMISSION_REQUEST || !permissionPending || session == null && !previewOnly) return;
        permissionPending = false;
        if (!captureProtocol) {
            if (!trusted.getAsBoolean()
                    || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || "VIDEO".equals(grant.optString("mode"))
                    && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                stop("PERMISSION_DENIED", true); return;
            }
            // Clearing expiresAt lets refresh skip its expiry check and fetch a new grant even if
            // the old one lapsed while the dialog was open.
            expiresAt = 0; refresh(true); return;
        }
        // A result that arrives while backgrounded is handled again on resume.
        if (!foreground) { permissionNeedsForeground = true; return; }
        if (capture.interrupted() && !resumeRequested) return;
        // The policy changed while the dialog was open, so the permissions are checked again
        // against the current policy.
        if (permissionOperation != capture.operation()) { requestCapturePermissions(); return; }
        boolean microphone = capture.microphone() && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean camera = capture.camera() && activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (microphone != capture.microphone() || camera != capture.camera()) {
            capture.command(microphone, camera, capture.operation() + 1, capture.revision(), capture.epoch());
            invalidateFirstStats();
            emit("FAILED", "PERMISSION_DENIED");
        }
        // A session not yet joined fetches a fresh grant before setting up the engine; a joined
        // session or a preview applies devices and answers the waiting request.
        if (session != null && !joined) { expiresAt = 0; refresh(true); }
        else { applyCapture(resumeRequested); reply(startCallback, true, "OK"); startCallback = null; }
    }

    /**
     * Sets up the engine for the current grant and joins its channel. A new media generation is
     * taken and both listeners are bound to the owner, that media generation and this engine
     * instance, so callbacks from an engine that has since been replaced are ignored. Any failure,
     * thrown or returned by a set-up call, stops the session.
     */
    private void initialize() {
        if (session == null || !foreground || !trusted.getAsBoolean()) { stop("ACCOUNT_OR_PAGE_CHANGED", true); return; }
        try {
            if (audioBusy() && (!captureProtocol || capture.microphone())) {
                stop("AUDIO_IN_USE", true); return;
            }
            long owner = generation;
            long media = ++mediaGeneration;
            invalidateFirstStats();
            if (diagnostics == null) {
                diagnostics = new LivePublishDiagnostics(
                        SystemClock::elapsedRealtime, line -> Log.i("AppLiveMedia", line),
                        true, captureDiagnosticsRequested);
            }
            // Starts the first-failure tracker if this session does not have one yet.
            beginFirstFailure();
            // The diagnostics instance is kept in a local so callbacks keep recording into the
            // set-up they belong to.
            LivePublishDiagnostics retainedDiagnostics = diagnostics;
            if (rtcTicket == null) rtcTicket = RTC.acquire();
            engine = AliRtcEngine.getInstance(activity.getApplicationContext());
            AliRtcEngine created = engine;
            captureApplied = false;
            clearAudioConfirmation();
            audioPublishBanned = false;
            mediaVideo = "VIDEO".equals(grant.optString("mode"));
            readiness.begin(mediaVideo);
            if (captureProtocol) readiness.requirements(capture.microphone(), true,
                    capture.camera());
            emittedPhase = "CONNECTING"; audioEvidenceAt = 0; connectionReady = true;
            connectionReconciled = false; connectionVersion++;
            subscriptions.begin(media);
            // Remote streams are not subscribed by default; LiveRemoteSubscriptions decides per
            // peer and track.
            engine.setDefaultSubscribeAllRemoteAudioStreams(false);
            engine.setDefaultSubscribeAllRemoteVideoStreams(false);
            engine.setChannelProfile(AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkInteractiveLive);
            engine.setClientRole(AliRtcEngine.AliRTCSdkClientRole.AliRTCSdkInteractive);
            // One sequence numbers the audio events of both listeners.
            AtomicLong audioSequence = new AtomicLong();
            engine.setRtcEngineEventListener(new LiveMediaControllerEventListener(this, owner, media, created,
                    audioSequence, retainedDiagnostics));
            engine.setRtcEngineNotify(new LiveMediaStatsListener(this, owner, media, created,
                    retainedDiagnostics, audioSequence));
            if (mediaVideo) {
                AliRtcEngine.AliEngineCameraCapturerConfiguration cameraConfiguration = new AliRtcEngine.AliEngineCameraCapturerConfiguration();
                cameraConfiguration.preference = AliRtcEngine.AliRtcCaptureOutputPreference.ALIRTC_CAPTURER_OUTPUT_PREFERENCE_PERFORMANCE;
                cameraConfiguration.fps = CAMERA_FPS;
                if (captureProtocol) {
                    // A facing remembered for this session is applied before capture starts.
                    AliRtcEngine.AliRtcCameraDirection savedDirection = rememberedCameraDirection();
                    if (savedDirection != null) cameraConfiguration.cameraDirection = savedDirection;
                }
                if (!setupCall(LivePublishDiagnostics.Event.CAPTURE_CONFIG_CALL,
                        engine.setCameraCapturerConfiguration(cameraConfiguration))) return;
            }
            AliRtcEngine.AliRtcVideoEncoderConfiguration encoder = new AliRtcEngine.AliRtcVideoEncoderConfiguration();
            // Fixed portrait encoding at 720 by 1280, 25 frames per second and a bitrate setting
            // of 1500, with a strict key frame interval setting of 1000.
            encoder.dimensions = new AliRtcEngine.AliRtcVideoDimensions(720, 1280); encoder.frameRate = 25;
            encoder.bitrate = 1500;
            encoder.orientationMode = AliRtcEngine.AliRtcVideoEncoderOrientationMode.AliRtcVideoEncoderOrientationModeFixedPortrait;
            if (mediaVideo) engine.setDeviceOrientationMode(AliRtcEngine.AliRtcOrientationMode.AliRtcOrientationModePortrait);
            encoder.keyFrameInterval = 1000; encoder.forceStrictKeyFrameInterval = true;
            if (mediaVideo) retainedDiagnostics.record(LivePublishDiagnostics.Event.VIDEO_CONFIG_REQUEST, 720L, 1280L, 25L, 1500L,
                    encoder.keyFrameInterval, encoder.forceStrictKeyFrameInterval ? 1L : 0L);
            if (mediaVideo && !setupCall(LivePublishDiagnostics.Event.ENCODER_CALL,
                    engine.setVideoEncoderConfiguration(encoder))) return;
            if (captureProtocol) {
                // applyCapture may stop the session and clear the engine, so set-up ends here when
                // it did.
                applyCapture(false);
                if (engine == null) return;
            } else {
                // Legacy path: capture, publish video in VIDEO mode and publish audio; the first
                // non-zero result stops the session.
                if (!setupCall(LivePublishDiagnostics.Event.VIDEO_CAPTURE_CALL,
                        engine.enableVideoCapture(mediaVideo))
                        || !setupCall(LivePublishDiagnostics.Event.VIDEO_PUBLISH_CALL,
                        engine.publishLocalVideoStream(mediaVideo))
                        || !setupCall(LivePublishDiagnostics.Event.AUDIO_PUBLISH_CALL,
                        audioCall(1, 1, 1, engine.publishLocalAudioStream(true)))) return;
                // An audio-only session shows a label instead of a render view.
                localView = mediaVideo ? engine.createRenderTextureView(activity) : label("语音连麦");
                surface.addView(localView);
                if (mediaVideo) {
                    int view = engine.setLocalViewConfig(canvas(localView), AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                    observeFirstView(view, Integer.MIN_VALUE);
                    if (!setupCall(LivePublishDiagnostics.Event.LOCAL_VIEW_CALL, view)) return;
                    int preview = engine.startPreview();
                    observeFirstView(view, preview);
                    if (!setupCall(LivePublishDiagnostics.Event.PREVIEW_CALL, preview)) return;
                    retainedDiagnostics.videoStage(1);
                }
            }
            // Frame sampling is attached only for video sessions whose diagnostics asked for
            // capture.
            if (mediaVideo && retainedDiagnostics.captureActive()) {
                try {
                    observeCapture(owner, media, created, retainedDiagnostics);
                } catch (Throwable error) {
                    // Frame sampling is optional; drop it and keep publishing.
                    retainedDiagnostics.stopCapture();
                    unobserve(created);
                }
            }
            engine.enableSpeakerphone(true);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Polling starts right after the join call, so the grant keeps refreshing while the
            // join completes.
            join(grant); schedulePoll();
        } catch (Throwable error) {
            // Any throwable during set-up, including a missing SDK, stops the session with
            // MEDIA_SDK_UNAVAILABLE.
            stop("MEDIA_SDK_UNAVAILABLE", true);
        }
    }

    /**
     * Returns the engine's numeric publish state, or -1 when the engine reports none.
     */
    static int state(AliRtcEngine.AliRtcPublishState value) {
        return value == null ? -1 : value.getValue();
    }

    /**
     * Records the stage, method and enabled flag of an audio engine call with its result and
     * returns the result unchanged, so calls can be wrapped inline.
     */
    private int audioCall(int stage, int method, int enabled, int result) {
        LivePublishDiagnostics observation = diagnostics;
        if (observation != null) {
            observation.record(LivePublishDiagnostics.Event.AUDIO_CAPTURE_CALL, stage, method, enabled, result,
                    capture.operation(), mediaGeneration);
        }
        return result;
    }

    /**
     * True for the microphone track alone or combined with the other track.
     */
    static boolean mic(AliRtcEngine.AliRtcAudioTrack track) {
        return track == AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic
                || track == AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackBoth;
    }

    /**
     * True for the camera track alone or combined with the screen track.
     */
    static boolean camera(AliRtcEngine.AliRtcVideoTrack track) {
        return track == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera
                || track == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth;
    }

    /**
     * Authorized means foreground, or background with a ready microphone service; a trusted page;
     * and a grant that has not expired, where an expiry of 0 means none is known.
     */
    private boolean authorized() {
        return (foreground || backgroundMediaActive && LiveMicrophoneService.ready(session)) && trusted.getAsBoolean()
                && (expiresAt <= 0L || System.currentTimeMillis() < expiresAt);
    }

    /**
     * The gate every engine callback passes on the main looper: same owner, same media generation,
     * same engine instance, no channel switch in progress, and still authorized.
     */
    final boolean current(long owner, long media, AliRtcEngine created) {
        return policy.current(owner) && mediaGeneration == media && engine == created && !switching && authorized();
    }

    /**
     * Precedence: preview, capture interruption, idle without a session, reconnecting after a lost
     * connection, and otherwise the readiness phase.
     */
    private String phase() {
        return previewOnly ? "PREVIEW"
                : captureProtocol && capture.interrupted() ? "INTERRUPTED"
                : session == null ? "IDLE" : joined && !connectionReady ? "RECONNECTING" : readiness.phase();
    }

    /**
     * Fresh evidence means capture is applied and not held by an interruption, the camera (or the
     * placeholder when the camera is not running) is active with video evidence from the last five
     * seconds, and, when the microphone is wanted, audio is captured, permitted, not banned and
     * seen within five seconds.
     */
    private boolean freshCaptureEvidence() {
        long now = System.currentTimeMillis();
        return captureApplied && (!capture.interrupted() || resumeRequested)
                && (foreground && capture.camera() ? cameraCaptured : placeholder.active()) && videoEvidenceAt > 0L
                && now - videoEvidenceAt <= 5000L && (!capture.microphone() || !audioPublishBanned && audioPermission()
                && microphoneCaptured && audioEvidenceAt > 0L && now - audioEvidenceAt <= 5000L);
    }

    /**
     * Records which publishing gates are still open, sends health to the server while publishing
     * is proven, and emits the phase to the page when it changes after the join. Health goes out
     * at most every two seconds, except that a completed recovery is reported at once.
     */
    final void publishPhase() {
        String phase = phase();
        if (captureProtocol && diagnostics != null) {
            long now = System.currentTimeMillis();
            // Same bit layout as firstProofBits; flags packs camera 2, microphone 1, foreground 4
            // and resume 8.
            int gates = (!joined ? 1 : 0) | (!captureApplied ? 2 : 0)
                    | (capture.interrupted() && !resumeRequested ? 4 : 0)
                    | ((foreground && capture.camera() ? !cameraCaptured : !placeholder.active()) ? 8 : 0)
                    | (videoEvidenceAt > 0L && now - videoEvidenceAt <= 5000L ? 0 : 16)
                    | (capture.microphone() && (audioEvidenceAt <= 0L || now - audioEvidenceAt > 5000L) ? 32 : 0)
                    | (capture.microphone() && !microphoneCaptured ? 64 : 0)
                    | (capture.microphone() && !audioPermission() ? 128 : 0)
                    | (capture.microphone() && audioPublishBanned ? 256 : 0);
            long flags = (capture.camera() ? 2 : 0) | (capture.microphone() ? 1 : 0) | (foreground ? 4 : 0)
                    | (resumeRequested ? 8 : 0);
            diagnostics.record(LivePublishDiagnostics.Event.CAPTURE_HEALTH_GATE, new long[]{capture.operation(), gates,
                    readiness.missingEvidence(), flags,
                    videoEvidenceAt > 0L ? Math.max(0L, now - videoEvidenceAt) : -1L,
                    audioEvidenceAt > 0L ? Math.max(0L, now - audioEvidenceAt) : -1L});
        }
        if (captureProtocol && joined && freshCaptureEvidence() && "PUBLISHING".equals(readiness.phase())) {
            healthAt = System.currentTimeMillis();
            // A resume counts as recovered only when its target operation is still the current
            // one.
            boolean recovered = resumeRequested && capture.interrupted() && capture.resumeCurrent(resumeOperation);
            if (recovered) { capture.recovered(); phase = phase(); }
            if (recovered || healthAt - lastHealthSent >= 2000L) {
                lastHealthSent = healthAt;
                capture.observed();
                observeHealth("PUBLISHING");
            }
        }
        if (joined && !phase.equals(emittedPhase)) { emittedPhase = phase; emit(phase, "OK"); }
    }

    /**
     * Runs once per media set-up: reads the connection status now and again one second later, in
     * case a change was not delivered as an event.
     */
    final void reconcileConnection(long owner, long media, AliRtcEngine created) {
        if (connectionReconciled) return;
        connectionReconciled = true;
        connectionState(owner, media, created, created.getCurrentConnectionStatus(), -1);
        main.postDelayed(() -> {
            if (current(owner, media, created)) {
                connectionState(owner, media, created, created.getCurrentConnectionStatus(), -1);
            }
        }, 1000L);
    }

    /**
     * A failed connection stops the session. Before the join, or with no status, nothing else
     * happens. After that only changes between connected and not connected matter: each updates
     * subscriptions, views and the phase, and a disconnect starts a 15-second timer that stops the
     * session unless the connection has come back.
     */
    final void connectionState(long owner, long media, AliRtcEngine created,
            AliRtcEngine.AliRtcConnectionStatus status, int reason) {
        diagnostics.record(LivePublishDiagnostics.Event.CONNECTION_STATE,
                new long[]{status == null ? -1L : status.getValue(), reason});
        if (status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusFailed) {
            stop("RTC_CONNECTION_FAILED", true); return;
        }
        if (!joined || status == null) return;
        boolean connected = status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusConnected;
        if (connected == connectionReady) return;
        connectionReady = connected;
        // The version lets a later transition cancel an older disconnect timer, since the timer
        // checks it before acting.
        long version = ++connectionVersion;
        subscriptions.connection(media, connected);
        renderPeers();
        publishPhase();
        if (connected) { syncPeers(); return; }
        main.postDelayed(() -> {
            if (!current(owner, media, created) || connectionVersion != version || connectionReady) return;
            // The timer checks the engine directly: a status that recovered is applied as a
            // connect, a null status is left alone, and anything else stops the session.
            AliRtcEngine.AliRtcConnectionStatus actual = created.getCurrentConnectionStatus();
            if (actual == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusConnected) {
                connectionState(owner, media, created, actual, -1);
            } else if (actual != null) {
                stop("RTC_CONNECTION_TIMEOUT", true);
            }
        }, 15000L);
    }

    /**
     * Records a set-up call result; any non-zero result stops the session with MEDIA_SETUP_FAILED
     * and returns false, so callers return at once.
     */
    private boolean setupCall(LivePublishDiagnostics.Event event, int result) {
        diagnostics.record(event, result);
        if (result == 0) return true;
        stop("MEDIA_SETUP_FAILED", true);
        return false;
    }

    /**
     * Main-looper half of publishState. Stale engines, superseded operations and events from
     * another channel are dropped. Video state is cached for diagnostics only when the capture
     * source is unchanged; for audio, a ban reason with a state other than 3 marks audio as banned
     * and state 3 clears the ban.
     */
    private void publishStateApplied(long owner, long media, AliRtcEngine created,
            long operation, String channelId, LivePublishDiagnostics retainedDiagnostics,
            boolean video, int oldState, int newState, int elapsedSeconds, int reason,
            long diagnosticSource) {
        if (!current(owner, media, created) || captureProtocol && !capture.resumeCurrent(operation)
                || !channel.equals(channelId)) return;
        retainedDiagnostics.record(video ? LivePublishDiagnostics.Event.VIDEO_PUBLISH_STATE
                        : LivePublishDiagnostics.Event.AUDIO_PUBLISH_STATE, oldState, newState,
                elapsedSeconds, reason);
        if (video && diagnosticSource == captureSourceVersion) {
            firstVideoState = newState;
            if (newState == 3) retainedDiagnostics.videoStage(3);
        }
        if (!video && captureProtocol) {
            if (reason == AliRtcEngine.AliRtcPublishStateChangedReason.AliRtcPublishStateChangedByBan.getValue()
                    && newState != 3) audioPublishBanned = true;
            else if (newState == 3) audioPublishBanned = false;
            // Audio states outside 2 to 3, or a ban, disarm the confirmation and clear the audio
            // evidence timestamp.
            if (newState < 2 || newState > 3 || audioPublishBanned) { clearAudioConfirmation(); audioEvidenceAt = 0; }
        }
        readiness.state(video, newState); publishPhase();
    }

    /**
     * Called on an engine thread; the operation and source version are taken at callback time so a
     * change applied before the post runs causes the event to be dropped.
     */
    final void publishState(long owner, long media, AliRtcEngine created,
            LivePublishDiagnostics retainedDiagnostics, boolean video, String channelId,
            int oldState, int newState, int elapsedSeconds, int reason) {
        long operation = capture.operation(), diagnosticSource = captureSourceVersion;
        main.post(() -> publishStateApplied(owner, media, created, operation, channelId,
                retainedDiagnostics, video, oldState, newState, elapsedSeconds, reason, diagnosticSource));
    }

    /**
     * Main-looper half of packet; the first packet of a track counts as readiness evidence only
     * for the channel, operation and source it was sent from.
     */
    private void packetSent(long owner, long media, AliRtcEngine created, long operation,
            long source, String channelId, LivePublishDiagnostics retainedDiagnostics,
            boolean video, int elapsedSeconds) {
        if (!current(owner, media, created) || captureProtocol && (!capture.resumeCurrent(operation)
                || source != captureSourceVersion) || !channel.equals(channelId)) return;
        retainedDiagnostics.record(video ? LivePublishDiagnostics.Event.FIRST_VIDEO_PACKET_SENT
                : LivePublishDiagnostics.Event.FIRST_AUDIO_PACKET_SENT, elapsedSeconds);
        readiness.firstPacket(video); publishPhase();
    }

    final void packet(long owner, long media, AliRtcEngine created,
            LivePublishDiagnostics retainedDiagnostics, boolean video, String channelId, int elapsedSeconds) {
        long operation = capture.operation(), source = captureSourceVersion;
        main.post(() -> packetSent(owner, media, created, operation, source,
                channelId, retainedDiagnostics, video, elapsedSeconds));
    }

    /**
     * Main-looper half of videoStats. Stats from a superseded operation or source are dropped;
     * otherwise the cached rates feed first-failure diagnostics and readiness. The suppliers query
     * the engine that produced the stats, so diagnostics can read them when they need them.
     */
    private void videoStatsApplied(long owner, long media, AliRtcEngine created, long operation, long source, int captureFps, int encodeFps,
            int sendFps, LivePublishDiagnostics retainedDiagnostics, int captureWidth,
            int captureHeight, int encodeWidth, int encodeHeight,
            int codeType, int avgQp, int renderFps) {
        if (!current(owner, media, created) || captureProtocol && (!capture.resumeCurrent(operation) || source != captureSourceVersion)) return;
        firstCaptureFps = captureFps; firstEncodeFps = encodeFps; firstSendFps = sendFps;
        retainedDiagnostics.record(LivePublishDiagnostics.Event.VIDEO_PIPELINE, captureFps,
                encodeFps, sendFps, captureWidth, captureHeight, encodeWidth, encodeHeight);
        retainedDiagnostics.videoRuntime(codeType, avgQp, renderFps,
                () -> created.isDualStreamPublished() ? 1 : 0,
                () -> {
                    AliRtcEngine.AliRtcVideoFormat value = created.getVideoCodecType(
                            AliRtcEngine.AliRtcVideoCodecKindType.AliRtcVideoCodecKind_Encoder);
                    return value == null ? -1 : value.getValue();
                },
                () -> {
                    AliRtcEngine.AliRtcVideoCodecManufacturer value =
                            created.getCurrentEncoderManufacturer(
                                    AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                    return value == null ? -1 : value.getValue();
                },
                () -> android.os.Process.getElapsedCpuTime());
        readiness.videoStats(captureFps, encodeFps, sendFps, captureWidth, captureHeight, encodeWidth, encodeHeight);
        publishPhase();
    }

    final void videoStats(long owner, long media, AliRtcEngine created, LivePublishDiagnostics retainedDiagnostics,
                          long operation, long source, int captureFps, int encodeFps,
                          int sendFps, int captureWidth, int captureHeight, int encodeWidth,
                          int encodeHeight, int codeType, int avgQp, int renderFps) {
        main.post(() -> videoStatsApplied(owner, media, created, operation, source, captureFps,
                encodeFps, sendFps, retainedDiagnostics, captureWidth, captureHeight,
                encodeWidth, encodeHeight, codeType, avgQp, renderFps));
    }

    /**
     * A subscription counts as failed when it drops from subscribing or subscribed to no
     * subscription or idle; the subscriptions object decides whether to retry.
     */
    final void subscriptionState(long owner, long media, AliRtcEngine created, String user,
                                 LiveRemoteSubscriptions.Track track,
                                 AliRtcEngine.AliRtcSubscribeState oldState,
                                 AliRtcEngine.AliRtcSubscribeState newState,
                                 String channelId) {
        main.post(() -> {
            if (!current(owner, media, created) || !channel.equals(channelId)) return;
            boolean subscribed = newState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed;
            boolean failed = (oldState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribing
                    || oldState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed)
                    && (newState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsNoSubscribe
                    || newState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribeIdle);
            subscriptions.confirm(media, user, track, subscribed, failed);
            renderPeers();
        });
    }

    /**
     * Records a diagnostic from an engine thread only if that engine is still the current one by
     * the time the post runs.
     */
    final void diagnostic(long owner, long media, AliRtcEngine created, LivePublishDiagnostics retainedDiagnostics,
                          LivePublishDiagnostics.Event event, long... values) {
        main.post(() -> {
            if (current(owner, media, created)) retainedDiagnostics.record(event, values);
        });
    }

    /**
     * Registers a frame observer at the post-capture and pre-encoder positions and forwards each
     * sample to diagnostics. Sampling is removed after 30 seconds if the same engine is still
     * current; a stopped or replaced engine is unregistered by stop or replaceChannel instead.
     */
    private void observeCapture(long owner, long media, AliRtcEngine created,
            LivePublishDiagnostics diagnostics) {
        created.registerVideoSampleObserver(new AliRtcEngine.AliRtcVideoObserver() {
            public int onGetObservedFramePosition() {
                return AliRtcEngine.AliRtcVideoObserPosition.AliRtcPositionPostCapture.getValue()
                        | AliRtcEngine.AliRtcVideoObserPosition.AliRtcPositionPreEncoder.getValue();
            }
            public boolean onLocalVideoSample(AliRtcEngine.AliRtcVideoSourceType source,
                    AliRtcEngine.AliRtcVideoSample sample) {
                sample(LivePublishDiagnostics.Stage.POST_CAPTURE, sample);
                return false;
            }
            public boolean onPreEncodeVideoSample(AliRtcEngine.AliRtcVideoSourceType source,
                    AliRtcEngine.AliRtcVideoSample sample) {
                sample(LivePublishDiagnostics.Stage.PRE_ENCODER, sample);
                return false;
            }
            private void sample(LivePublishDiagnostics.Stage stage,
                    AliRtcEngine.AliRtcVideoSample value) {
                if (value == null) { diagnostics.sample(stage, null, -1, -1, -1, false); return; }
                // Only these planar and semi-planar formats are marked for a direct copy of the
                // sample data; others are passed with directCopy false.
                boolean directCopy = value.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI420
                        || value.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatNV12
                        || value.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatNV21
                        || value.format == AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatI422;
                diagnostics.sample(stage, value.data, value.width, value.height, value.strideY, directCopy);
            }
        });
        main.postDelayed(() -> {
            if (current(owner, media, created)) {
                diagnostics.stopCapture();
                unobserve(created);
            }
        }, 30000L);
    }

    /**
     * Failures while unregistering are ignored, since this runs during teardown.
     */
    private static void unobserve(AliRtcEngine created) {
        try { created.unRegisterVideoSampleObserver(); } catch (Throwable ignored) {}
    }

    /**
     * Applies a refreshed grant. During a channel switch the grant is stored for later; a change
     * of channel, user or mode rebuilds the engine; otherwise the engine token is refreshed at
     * most every 30 seconds and the peer list updated.
     */
    private void apply(JSONObject next) {
        if (switching) { pendingJoin = next; return; }
        if (engine == null) return;
        if (!channel.equals(next.optString("channelId")) || !uid.equals(next.optString("userId")) || mediaVideo != "VIDEO".equals(next.optString("mode"))) {
            replaceChannel(next); return;
        }
        if (System.currentTimeMillis() - lastAuthRefresh >= 30000L) {
            int result = engine.refreshAuthInfo(next.optString("token"));
            observeFirstAuth(3, result);
            if (result != 0) { firstCritical(4, result); stop("MEDIA_AUTH_FAILED", true); return; }
            lastAuthRefresh = System.currentTimeMillis();
        }
        updatePeers(next); syncPeers();
    }

    /**
     * Joins the grant's channel and starts a 15-second timeout that stops the session if no
     * successful join callback has arrived for this engine and media generation.
     */
    private void join(JSONObject value) {
        if (engine == null || session == null) return;
        // The auth refresh clock starts at the join, so apply does not refresh the new token again
        // within 30 seconds.
        channel = value.optString("channelId"); uid = value.optString("userId"); lastAuthRefresh = System.currentTimeMillis();
        updatePeers(value);
        int result = engine.joinChannel(value.optString("token"), channel, uid, value.optString("displayName"));
        diagnostics.record(LivePublishDiagnostics.Event.JOIN_CALL, result);
        if (result != 0) { stop("RTC_JOIN_FAILED", true); return; }
        long owner = generation, media = mediaGeneration; AliRtcEngine created = engine;
        main.postDelayed(() -> {
            if (!current(owner, media, created) || joined) return;
            stop("RTC_JOIN_TIMEOUT", true);
        }, 15000L);
    }

    /**
     * Handles the engine's join result; a failure stops the session, and a repeated success is
     * ignored. The first success answers the start callback with JOINED and begins subscriptions
     * and readiness.
     */
    final void joined(long owner, long media, AliRtcEngine created, int result, String channelId) {
        if (!current(owner, media, created) || !channel.equals(channelId)) return;
        if (result != 0) { stop("RTC_JOIN_FAILED", true); return; }
        if (joined) return;
        joined = true;
        diagnostics.videoStage(2);
        readiness.joined(); subscriptions.joined(media);
        syncPeers(); reply(startCallback, true, "JOINED"); startCallback = null;
        emittedPhase = "JOINED"; emit("JOINED", "OK"); publishPhase();
    }

    /**
     * Rebuilds the engine for a grant with a different channel, user or mode. The old engine is
     * detached at once and a new media generation invalidates its callbacks; after the placeholder
     * stops, the shared lifecycle releases it and then initialize runs with the newest pending
     * grant. If the release does not finish within 8 seconds the session is stopped.
     */
    private void replaceChannel(JSONObject next) {
        cancelCameraFacingCheck(); rememberCameraDirection();
        long owner = generation, nextMedia = ++mediaGeneration;
        invalidateFirstStats();
        AliRtcEngine retiring = engine; LiveRtcLifecycle.Ticket retiredTicket = rtcTicket;
        switching = true; joined = false; pendingJoin = next; engine = null; rtcTicket = null;
        subscriptions.stop(); diagnostics.stopCapture();
        readiness.begin("VIDEO".equals(next.optString("mode")));
        placeholder.stop(); cameraCaptured = microphoneCaptured = false;
        peers.clear(); silencedAudioPeers.clear(); clearRemote();
        if (localView != null) surface.removeView(localView); localView = null;
        emit("CONNECTING", "CHANNEL_SWITCH");
        placeholder.afterStop(() -> RTC.release(retiredTicket, ready -> {
            unobserve(retiring); retiring.destroy(ready::run);
        }, () -> main.post(() -> {
            // The switch completes only for the same owner and media generation, and only while
            // still switching; otherwise the session was stopped or replaced in the meantime.
            if (!policy.current(owner) || mediaGeneration != nextMedia || !switching) return;
            switching = false; grant = pendingJoin; pendingJoin = null; initialize(); schedulePoll();
        })));
        // Give up if the old engine is not released in time.
        main.postDelayed(() -> {
            if (policy.current(owner) && mediaGeneration == nextMedia && switching)
                stop("CHANNEL_SWITCH_TIMEOUT", true);
        }, 8000L);
    }

    /**
     * Rebuilds the authorized peer map from the grant: a peer's mode defaults to VIDEO, and
     * screen-share peers get SCREEN_AUDIO or SCREEN depending on audioAllowed.
     */
    private void updatePeers(JSONObject value) {
        peers.clear(); JSONArray values = value.optJSONArray("peers");
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i); if (item == null) continue;
            String peerMode = item.optString("mode", "VIDEO");
            if ("shareScreen".equals(item.optString("sourceType"))) {
                peerMode = item.optBoolean("audioAllowed") ? "SCREEN_AUDIO" : "SCREEN";
            }
            peers.put(item.optString("userId"), peerMode);
        }
        subscriptions.authorize(mediaGeneration, peers);
    }

    /**
     * Hands the engine's list of online remote users to the subscriptions object, lets it
     * subscribe or revoke tracks, then updates the views.
     */
    final void syncPeers() {
        if (engine == null || switching) return;
        String[] online = engine.getOnlineRemoteUsers();
        subscriptions.onlineSnapshot(mediaGeneration, online);
        subscriptions.sync(mediaGeneration);
        renderPeers();
    }

    /**
     * Returns -1 when a subscription cannot be attempted: no engine, a channel switch in progress,
     * or, for subscribing, not joined, not connected or not authorized. A peer whose audio was
     * silenced is unmuted first; if that fails, its error code is returned and nothing is
     * subscribed.
     */
    private int subscribeTrack(String userId, LiveRemoteSubscriptions.Track track,
                               boolean subscribe) {
        if (engine == null || switching || subscribe && (!joined || !connectionReady || !authorized())) {
            return -1;
        }
        if (subscribe && track == LiveRemoteSubscriptions.Track.AUDIO
                && silencedAudioPeers.contains(userId)) {
            int unmute = engine.muteRemoteAudioPlaying(userId, false);
            diagnostics.record(LivePublishDiagnostics.Event.REMOTE_AUDIO_MUTE_CALL, unmute);
            if (unmute != 0) return unmute;
            silencedAudioPeers.remove(userId);
        }
        int code = track == LiveRemoteSubscriptions.Track.AUDIO
                ? engine.subscribeRemoteAudioStream(userId, subscribe)
                : engine.subscribeRemoteVideoStream(userId,
                        track == LiveRemoteSubscriptions.Track.SCREEN
                        ? AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen
                        : AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera, subscribe);
        diagnostics.record(track == LiveRemoteSubscriptions.Track.AUDIO
                ? LivePublishDiagnostics.Event.SUBSCRIBE_AUDIO_CALL
                : LivePublishDiagnostics.Event.SUBSCRIBE_VIDEO_CALL, (long) code);
        if (code == android.R.attr.fontProviderAuthority) {
            reconcileConnection(generation, mediaGeneration, engine);
        }
        return code;
    }

    /**
     * Silences a track without unsubscribing: audio playback is muted, and video or screen tracks
     * are unbound from their view with an empty canvas and the view removed.
     */
    private int silenceTrack(String userId, LiveRemoteSubscriptions.Track track) {
        if (engine == null || switching) return -1;
        if (track == LiveRemoteSubscriptions.Track.AUDIO) {
            int code = engine.muteRemoteAudioPlaying(userId, true);
            diagnostics.record(LivePublishDiagnostics.Event.REMOTE_AUDIO_MUTE_CALL, code);
            if (code == 0) silencedAudioPeers.add(userId);
            return code;
        }
        if (track == LiveRemoteSubscriptions.Track.SCREEN) {
            View screen = screenViews.remove(userId);
            if (screen != null) surface.removeView(screen);
            return engine.setRemoteViewConfig(new AliRtcEngine.AliRtcVideoCanvas(), userId,
                    AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
        }
        int code = engine.setRemoteViewConfig(new AliRtcEngine.AliRtcVideoCanvas(), userId,
                AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        View view = remoteViews.remove(userId);
        remoteVideoViews.remove(userId);
        if (view != null) surface.removeView(view);
        return code;
    }

    /**
     * Brings views in line with subscriptions: first screen views whose subscription ended are
     * removed, then screen views are created for newly subscribed peers, then peer views that no
     * longer match are removed, and finally missing peer views are created, a texture view when
     * video is subscribed and a label for audio only.
     */
    final void renderPeers() {
        if (engine == null || switching) return;
        for (String stale : new ArrayList<>(screenViews.keySet())) {
            if (!subscriptions.subscribed(stale, LiveRemoteSubscriptions.Track.SCREEN)) {
                engine.setRemoteViewConfig(new AliRtcEngine.AliRtcVideoCanvas(), stale,
                        AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
                surface.removeView(screenViews.remove(stale));
            }
        }
        for (String userId : peers.keySet()) {
            if (!subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.SCREEN)
                    || screenViews.containsKey(userId)) continue;
            View screen = engine.createRenderTextureView(activity);
            screenViews.put(userId, screen); surface.addView(screen);
            AliRtcEngine.AliRtcVideoCanvas canvas = canvas(screen);
            canvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill;
            engine.setRemoteViewConfig(canvas, userId, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
        }
        for (String userId : new ArrayList<>(remoteViews.keySet())) {
            boolean watch = subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.VIDEO);
            boolean listen = subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.AUDIO);
            // A peer view is kept only while the peer is authorized, something is subscribed, and
            // the view type still matches the video subscription; otherwise it is removed here and
            // rebuilt by the next loop.
            if (peers.containsKey(userId) && (watch || listen)
                    && watch == Boolean.TRUE.equals(remoteVideoViews.get(userId))) continue;
            if (Boolean.TRUE.equals(remoteVideoViews.remove(userId))) {
                engine.setRemoteViewConfig(new AliRtcEngine.AliRtcVideoCanvas(), userId,
                        AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            }
            surface.removeView(remoteViews.remove(userId));
        }
        for (String userId : peers.keySet()) {
            boolean watch = subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.VIDEO);
            boolean listen = subscriptions.subscribed(userId, LiveRemoteSubscriptions.Track.AUDIO);
            if (!watch && !listen || remoteViews.containsKey(userId)) continue;
            View view = watch ? engine.createRenderTextureView(activity) : label("语音连麦");
            remoteViews.put(userId, view); remoteVideoViews.put(userId, watch); surface.addView(view);
            if (watch) {
                engine.setRemoteViewConfig(canvas(view), userId, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            }
        }
        position();
    }

    /**
     * Clip render mode for the local and camera views; screen views switch their canvas to fill.
     */
    private AliRtcEngine.AliRtcVideoCanvas canvas(View view) {
        AliRtcEngine.AliRtcVideoCanvas value = new AliRtcEngine.AliRtcVideoCanvas();
        value.view = view; value.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeClip;
        return value;
    }

    private View label(String text) {
        TextView view = new TextView(activity); view.setText(text); view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.CENTER); view.setBackgroundColor(0xFF14253C); return view;
    }

    private void clearRemote() {
        for (View view : remoteViews.values()) surface.removeView(view);
        for (View view : screenViews.values()) surface.removeView(view);
        screenViews.clear(); remoteViews.clear(); remoteVideoViews.clear();
    }

    /**
     * Accepts a frame only when all four values are finite and within range: x from -2 to 2, y
     * from -4 to 4, width above 0 up to 2, height above 0 up to 4. Otherwise the previous frame
     * stays and the views are repositioned with it.
     */
    private void layout(JSONObject frame) {
        if (frame != null) {
            double x = frame.optDouble("x"), y = frame.optDouble("y"), width = frame.optDouble("width"), height = frame.optDouble("height");
            if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(width) && Double.isFinite(height) && x >= -2 && y >= -4 && x <= 2 && y <= 4 && width > 0 && width <= 2 && height > 0 && height <= 4) {
                frameX = x; frameY = y; frameWidth = width; frameHeight = height;
            }
        }
        position();
    }

    /**
     * With a screen share, the first screen view fills the frame and participant tiles a quarter
     * of its size sit in its right edge, stacked in up to four rows. Otherwise local and remote
     * views share a grid of one column for a single view and two columns beyond. For example, 1000
     * by 2000 pixels with the default frame and three views gives two columns, two rows and tiles
     * of 500 by 600.
     */
    private void position() {
        if (localView == null) return;
        if (!screenViews.isEmpty()) {
            int x = (int) (web.getWidth() * frameX), y = (int) (web.getHeight() * frameY);
            int width = Math.max(1, (int) (web.getWidth() * frameWidth)), height = Math.max(1, (int) (web.getHeight() * frameHeight));
            View screen = screenViews.values().iterator().next();
            FrameLayout.LayoutParams mainLayout = new FrameLayout.LayoutParams(width, height);
            mainLayout.leftMargin = x; mainLayout.topMargin = y; screen.setLayoutParams(mainLayout);
            List<View> participants = new ArrayList<>();
            // Under the capture protocol the local view joins the tiles only while the camera is
            // captured.
            if (!captureProtocol || cameraCaptured) participants.add(localView);
            participants.addAll(remoteViews.values());
            int index = 0;
            for (View view : participants) {
                FrameLayout.LayoutParams tile = new FrameLayout.LayoutParams(Math.max(1, width / 4), Math.max(1, height / 4));
                tile.leftMargin = x + width - tile.width; tile.topMargin = y + index++ % 4 * tile.height;
                view.setLayoutParams(tile); view.bringToFront();
            }
            return;
        }
        int count = remoteViews.size() + 1, columns = count == 1 ? 1 : 2, rows = (count + columns - 1) / columns;
        int width = (int) (web.getWidth() * frameWidth) / columns, height = (int) (web.getHeight() * frameHeight) / rows;
        int index = 0; List<View> views = new ArrayList<>(); views.add(localView); views.addAll(remoteViews.values());
        for (View view : views) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, width), Math.max(1, height));
            params.leftMargin = (int) (web.getWidth() * frameX) + index % columns * width;
            params.topMargin = (int) (web.getHeight() * frameY) + index / columns * height;
            view.setLayoutParams(params); index++;
        }
    }

    /**
     * Any earlier poll is removed first so at most one is pending; nothing is scheduled without a
     * session.
     */
    private void schedulePoll() { main.removeCallbacks(poll); if (session != null) main.postDelayed(poll, 3000L); }

    /**
     * Saves the camera facing and leaves the foreground. Under the capture protocol a running
     * session with a ready microphone service and no host audio interruption keeps publishing
     * audio with the camera released; otherwise a pending permission dialog only re-applies
     * devices, a preview stops and a session is interrupted. The legacy path stops whenever an
     * engine exists or a session is not waiting on permissions.
     */
    public void onPause() {
        cancelCameraFacingCheck(); rememberCameraDirection();
        foreground = false; viewer.stop("APP_BACKGROUNDED");
        observeFirstState(1);
        if (captureProtocol) {
            boolean continueInBackground = session != null && !capture.interrupted()
                    && hostAudioInterruptions.isEmpty() && LiveMicrophoneService.ready(session);
            if (continueInBackground) {
                // Audio keeps publishing through the background service; the camera is released.
                backgroundMediaActive = true; applyCapture(false);
                emit(phase(), "APP_BACKGROUNDED_AUDIO_CONTINUES");
            }
            else if (permissionPending) applyCapture(false);
            else if (previewOnly) stop("PREVIEW_INTERRUPTED", false);
            else if (session != null) interrupted("APP_BACKGROUNDED");
        } else if (engine != null || session != null && !permissionPending) {
            stop("APP_BACKGROUNDED", true);
        }
    }

    public void onStop() {
        // Without background audio, stopping the activity ends capture.
        if (!captureProtocol || backgroundMediaActive) return;
        // A preview stops outright; a session is interrupted so it can be resumed before the
        // deadline.
        if (previewOnly) stop("PREVIEW_INTERRUPTED", false);
        else if (session != null) interrupted("APP_BACKGROUNDED");
    }

    /**
     * Returns to the foreground and ends background mode. If audio was continuing through the
     * service and capture was not interrupted, devices are re-checked through the permission flow,
     * which also reopens the camera; a permission request deferred while backgrounded is made now.
     */
    public void onResume() {
        foreground = true; boolean serviceWasActive = backgroundMediaActive; backgroundMediaActive = false;
        cameraSuspendedForBackground = false;
        if (serviceWasActive && captureProtocol && !capture.interrupted()
                && hostAudioInterruptions.isEmpty()) {
            requestCapturePermissions();
        }
        if (permissionNeedsForeground) {
            permissionNeedsForeground = false;
            if (captureProtocol && !capture.interrupted()) requestCapturePermissions();
        }
        observeFirstView(Integer.MIN_VALUE, Integer.MIN_VALUE); observeFirstState(2);
    }

    /**
     * Interruptions are tracked by id, so a repeated activation for the same id does nothing. A
     * new one ends viewer playback and interrupts a session or stops a preview; clearing it only
     * removes the id, and recovery is left to the page.
     */
    public void onHostAudioInterruption(String id, boolean active) {
        if (active) {
            if (!hostAudioInterruptions.add(id)) return;
            viewer.stop("AUDIO_INTERRUPTED");
            if (session != null) interrupted("AUDIO_INTERRUPTED");
            else if (previewOnly) stop("PREVIEW_INTERRUPTED", false);
        } else hostAudioInterruptions.remove(id);
    }

    /**
     * Called when the account or page changes: the presentation is reset, the viewer stopped, and
     * anything still running stopped with ACCOUNT_OR_PAGE_CHANGED.
     */
    public void invalidate() {
        restorePresentation(); viewer.stop("ACCOUNT_OR_PAGE_CHANGED");
        if (session != null || previewOnly || engine != null || localView != null)
            stop("ACCOUNT_OR_PAGE_CHANGED", true);
    }

    /**
     * stop runs before closed is set, so it can still emit, reply and queue the leave request;
     * shutdown on the network executor still lets that queued request run.
     */
    public void close() {
        if (closed) return;
        restorePresentation(); viewer.close(); stop("PAGE_CLOSED", true); placeholder.close();
        closed = true; network.shutdown(); images.shutdown();
    }

    private void restorePresentation() {
        try { if (presentation != null) presentation.apply(false); }
        catch (RuntimeException ignored) {}
    }

    /**
     * Tears down a session or preview in a fixed order: finish diagnostics, stop the background
     * service, invalidate generations and in-flight stats, detach the engine and clear all state,
     * remove views, answer any waiting callback, emit STOPPED, and optionally tell the server to
     * leave. The old engine is released only after placeholder frames have stopped.
     */
    final void stop(String code, boolean postGrant) {
        if (firstFailure != null) {
            if (!"USER_STOP".equals(code) && !"PREVIEW_STOPPED".equals(code)
                    && !"PAGE_CLOSED".equals(code)) {
                firstCritical(6, firstReason(code));
            }
            firstFailure.stop(firstReason(code)); firstFailure = null; main.removeCallbacks(firstFailureTick);
        }
        // Origin, token and session are copied before being cleared, because the reply, the
        // STOPPED event and the leave request below still need them.
        cancelCameraFacingCheck(); String postOrigin = origin, postToken = nativeToken, postSession = session;
        savedCameraDirection = null; savedCameraIdentity = "";
        LiveMicrophoneService.stop(activity.getApplicationContext(), postSession);
        cameraSuspendedForBackground = false; backgroundMediaActive = false;
        AliRtcEngine retiring = engine; LiveRtcLifecycle.Ticket ticket = rtcTicket; Response callback = startCallback;
        captureSourceVersion++; invalidateFirstStats(); placeholder.stop();
        previewOnly = resumeRequested = cameraCaptured = microphoneCaptured = false;
        // Stopping the policy and bumping the media generation make every pending callback and
        // timer for this session fail its current check.
        clearCaptureAudioEvidence(); policy.stop(); mediaGeneration++; invalidateFirstStats(); subscriptions.stop();
        if (diagnostics != null) diagnostics.stop();
        main.removeCallbacks(poll); polling = permissionPending = switching = joined = false;
        pendingJoin = null; expiresAt = 0; clearAudioConfirmation(); engine = null; rtcTicket = null; startCallback = null; session = nativeToken = null; grant = null;
        channel = uid = "";
        closeLocalSensors(retiring);
        try {
            if (localView != null) {
                try { surface.removeView(localView); } catch (Throwable ignored) {}
            }
            localView = null;
            for (View view : remoteViews.values()) {
                try { surface.removeView(view); } catch (Throwable ignored) {}
            }
            remoteViews.clear(); remoteVideoViews.clear(); silencedAudioPeers.clear();
            peers.clear();
            for (View view : screenViews.values()) {
                try { surface.removeView(view); } catch (Throwable ignored) {}
            }
            screenViews.clear();
            try { activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
            catch (Throwable ignored) {}
            reply(callback, false, code);
            if (postSession != null) emit(postSession, "STOPPED", code);
            // The leave request is tried up to three times on the network thread and given up at
            // once when the server reports the session revoked.
            if (postGrant && postToken != null && !network.isShutdown()) network.execute(() -> {
                for (int attempt = 0; attempt < 3; attempt++) {
                try { post(postOrigin, "leave", postToken); break; }
                catch (MediaFailure failure) { if ("MEDIA_SESSION_REVOKED".equals(failure.code)) break; }
                catch (Exception ignored) {
                }
                }
            });
            desiredPlaceholder = placeholderCanvas = pendingPlaceholder = placeholderAsset = preparationId = deviceToken = deviceId = "";
            // Bumping the request version discards any placeholder download still in flight.
            placeholderRequestVersion++;
            captureProtocol = false;
        } finally {
            // The release runs even if the cleanup above throws; with no engine the ticket is
            // still returned to the lifecycle.
            placeholder.afterStop(() -> RTC.release(ticket, retiring == null ? null : ready -> {
                unobserve(retiring); retiring.destroy(ready::run);
            }));
        }
    }

    /**
     * Switches off every local device on an engine being retired; each call is isolated so one
     * failure does not skip the others.
     */
    private static void closeLocalSensors(AliRtcEngine retiring) {
        if (retiring == null) return;
        try { retiring.enableLocalVideo(false); } catch (Throwable ignored) {}
        try { retiring.stopPreview(); } catch (Throwable ignored) {}
        try { retiring.publishLocalVideoStream(false); } catch (Throwable ignored) {}
        try {
            retiring.stopAudioCapture();
        } catch (Throwable ignored) {
        }
        try {
            retiring.publishLocalAudioStream(false);
        } catch (Throwable ignored) {
        }
    }

    private void emit(String state, String code) { emit(session, state, code); }

    private void replyPresentation(Response callback, boolean success, String code) {
        if (callback == null) return;
        try {
            callback.onCallBack(new JSONObject().put("success", success).put("protocolVersion", 1)
                    .put("immersiveRoom", presentation != null).put("code", code).toString());
        } catch (Exception ignored) {}
    }

    /**
     * Dispatches the event to the page as a DOM CustomEvent through the WebView. Nothing is sent
     * to an untrusted page, and capture fields are added under the capture protocol.
     */
    private void emit(String id, String state, String code) {
        if (!trusted.getAsBoolean()) return;
        try {
            JSONObject value = new JSONObject().put("protocolVersion", 1).put("sessionId", id)
                    .put("state", state).put("phase", bridgePhase(state)).put("active", !"STOPPED".equals(state)).put("code", code);
            if (captureProtocol) captureReceipt(value);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zhongheLiveEvent',{detail:" + value + "}));", null);
        } catch (Exception ignored) {}
    }

    /**
     * The page sees STOPPED as IDLE and RECONNECTING as CONNECTING; other values pass through
     * unchanged.
     */
    private static String bridgePhase(String value) {
        return "STOPPED".equals(value) ? "IDLE" :
                "RECONNECTING".equals(value) ? "CONNECTING" : value;
    }

    /**
     * Every reply carries success, phase, active, protocol versions, viewer availability, the
     * feature flags both at the top level and under capabilities, and the capture receipt. The
     * phase reads JOINED only for a successful JOINED reply; otherwise it is the current phase.
     */
    private void reply(Response callback, boolean success, String code) {
        if (callback == null) return;
        try {
            JSONObject value = new JSONObject().put("success", success)
                    .put("phase", !success || !"JOINED".equals(code) ? bridgePhase(phase()) : "JOINED")
                    .put("active", session != null).put("protocolVersion", 1).put("artc", true).put("immersiveRoom", presentation != null)
                    .put("rtsViewer", viewer.available()).put("viewerProtocolVersion", 1)
                    .put("viewerUnavailableReason", viewer.unavailableReason()).put("code", code);
            JSONObject capabilities = new JSONObject();
            for (String key : new String[]{"initialCapturePolicy", "cameraControl", "placeholderPublisher", "screenSubscription", "presentationContain", "mediaStateRevision", "preparationPreview", "nativeHealth", "backgroundAudioPublishing"}) {
                capabilities.put(key, true); value.put(key, true);
            }
            capabilities.put("minimalSdkReference", viewer.available());
            value.put("minimalSdkReference", viewer.available()).put("capabilities", capabilities);
            captureReceipt(value);
            callback.onCallBack(value.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Only these codes are passed through to the page; any other message, including null, becomes
     * INVALID_REQUEST.
     */
    private static String known(String error) {
        return Arrays.asList("UNTRUSTED_LIVE_ENTRY", "INVALID_REQUEST", "UNSUPPORTED_PROTOCOL", "UNKNOWN_ACTION", "LIVE_BUSY", "MEDIA_RELEASING", "MEDIA_RELEASE_FAILED", "ORIGIN_MISMATCH", "INVALID_MEDIA_SESSION", "AUDIO_IN_USE", "UNSUPPORTED_CAPTURE_PROTOCOL", "INVALID_CAPTURE_POLICY", "INVALID_PREPARATION", "CAPTURE_NOT_ACTIVE", "STALE_CONTROLLER_EPOCH", "CAPTURE_STOP_FAILED", "CAPTURE_REQUIRES_FOREGROUND", "USE_CAPTURE_POLICY").contains(error) ? error : "INVALID_REQUEST";
    }

    /**
     * Keeps the placeholder image in step with the grant. The wanted image is keyed as canvas plus
     * digest; a new key bumps the request version, and a canvas change or a missing digest clears
     * the image at once. A download is started only for a new digest that is not loaded or pending
     * and has an https URL.
     */
    private void loadPlaceholder(JSONObject grantValue) {
        if (!captureProtocol) return;
        JSONObject mediaState = grantValue.optJSONObject("mediaState");
        String canvas = mediaState == null ? "PORTRAIT" : mediaState.optString("canvas", "PORTRAIT");
        // Only PORTRAIT and LANDSCAPE canvases are supported; any other value leaves the
        // placeholder unchanged.
        if (!"PORTRAIT".equals(canvas) && !"LANDSCAPE".equals(canvas)) return;

        JSONObject asset = grantValue.optJSONObject("placeholder");
        String digest = asset == null ? "" : asset.optString("sha256");
        String url = asset == null ? "" : asset.optString("url");
        // A digest must be empty or exactly 64 lowercase hexadecimal characters.
        if (!digest.isEmpty() && !digest.matches("[a-f0-9]{64}")) return;
        String desired = canvas + ":" + digest;
        boolean canvasChanged = !canvas.equals(placeholderCanvas);
        if (!desired.equals(desiredPlaceholder)) {
            desiredPlaceholder = desired; pendingPlaceholder = ""; ++placeholderRequestVersion;
            if (canvasChanged || digest.isEmpty()) {
                // Clear the old image when the canvas changes or no image is set.
                placeholderAsset = "";
                // Landscape uses 1920 by 1080 frames and portrait 1080 by 1920.
                placeholder.image(null, "LANDSCAPE".equals(canvas) ? 1920 : 1080,
                        "LANDSCAPE".equals(canvas) ? 1080 : 1920);
            }
            placeholderCanvas = canvas;
        }
        if (digest.isEmpty() || digest.equals(placeholderAsset) || desired.equals(pendingPlaceholder)
                || !url.startsWith("https://") || images.isShutdown()) return;

        long owner = generation; String expectedSession = session;
        pendingPlaceholder = desired;
        // The version captured here must still be current when the image arrives, so a newer grant
        // overrides an older download.
        long requestVersion = ++placeholderRequestVersion;
        int width = "LANDSCAPE".equals(canvas) ? 1920 : 1080, height = "LANDSCAPE".equals(canvas) ? 1080 : 1920;
        images.execute(() -> {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so the image is read from the given URL only.
                http.setInstanceFollowRedirects(false); http.setConnectTimeout(4000); http.setReadTimeout(5000);
                try (InputStream body = http.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = body.read(buffer)) >= 0) {
                        // Reading stops once the body would exceed 12 MiB.
                        if (output.size() + read > 12 * 1024 * 1024) throw new IllegalArgumentException();
                        output.write(buffer, 0, read);
                    }
                    byte[] bytes = output.toByteArray(); http.disconnect();
                    byte[] digestBytes = MessageDigest.getInstance("SHA-256").digest(bytes);
                    StringBuilder actual = new StringBuilder();
                    for (byte item : digestBytes) actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                    // The downloaded bytes must hash to the digest named in the grant, compared as
                    // lowercase hexadecimal.
                    if (!digest.contentEquals(actual)) throw new IllegalArgumentException();
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // Bounds are decoded first, and images with no size or more than 16 million
                    // pixels are rejected before the full decode.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                            || (long) bounds.outWidth * bounds.outHeight > 16_000_000L) throw new IllegalArgumentException();
                    bounds.inJustDecodeBounds = false;
                    Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (decoded == null) throw new IllegalArgumentException();
                    main.post(() -> applyPlaceholder(
                            owner, expectedSession, requestVersion, desired, decoded, width, height, digest));
                } finally { http.disconnect(); }
            } catch (Exception ignored) {
                // On failure the pending marker is cleared, if this request is still the wanted
                // one, so a later grant with the same image can try again.
                main.post(() -> {
                    if (policy.current(owner) && requestVersion == placeholderRequestVersion
                            && desired.equals(desiredPlaceholder)) pendingPlaceholder = "";
                });
            }
        });
    }

    /**
     * Uses the decoded image only if the controller is open and the session, request version and
     * wanted key all still match; the bitmap is recycled either way, so placeholder.image must not
     * need it after the call returns.
     */
    private void applyPlaceholder(long owner, String expectedSession, long requestVersion,
                                  String desired, Bitmap bitmap, int width, int height,
                                  String digest) {
        try {
            if (closed || !policy.current(owner)
                    || !Objects.equals(session, expectedSession)
                    || requestVersion != placeholderRequestVersion
                    || !desired.equals(desiredPlaceholder)) return;
            placeholder.image(bitmap, width, height); placeholderAsset = digest; pendingPlaceholder = "";
        } finally {
            // The decoded bitmap is released in every case.
            bitmap.recycle();
        }
    }

    /**
     * Same request without a status observer.
     */
    private static JSONObject devicePost(String origin, String device, String action,
                                         String token, JSONObject body) throws Exception {
        return devicePost(origin, device, action, token, body, null);
    }

    /**
     * POSTs a JSON body to a device endpoint under the origin with the token in a header. A
     * malformed device id or token is treated as revoked before any connection is made. Status
     * 401, 403 or 410 means revoked, a recognized 409 body gives a stale-generation or
     * stale-health code, and any other non-2xx status means NETWORK_UNAVAILABLE; a response body
     * over 32 KiB is rejected.
     */
    private static JSONObject devicePost(String origin, String device, String action,
                                         String token, JSONObject body,
                                         IntConsumer statusObserver) throws Exception {
        if (!device.matches("[A-Za-z0-9_-]{1,80}")
                || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new MediaFailure("MEDIA_SESSION_REVOKED");
        }
        HttpURLConnection http = (HttpURLConnection) new URL(
                origin + "/api/media/devices/" + device + "/" + action).openConnection();
        http.setInstanceFollowRedirects(false); http.setConnectTimeout(4000); http.setReadTimeout(5000);
        http.setRequestMethod("POST"); http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("X-Media-Device-Token", token);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        http.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = http.getOutputStream()) { output.write(bytes); }
            int status = http.getResponseCode();
            if (statusObserver != null) {
                try {
                    statusObserver.accept(status);
                } catch (RuntimeException ignored) {
                    // Diagnostics must not change the business result.
                }
            }
            if (status == 401 || status == 403 || status == 410)
                throw new MediaFailure("MEDIA_SESSION_REVOKED");
            if (status == 409) {
                String conflict = conflictCode(http.getErrorStream());
                if (conflict != null) throw new MediaFailure(conflict);
            }
            if (status < 200 || status >= 300) throw new MediaFailure("NETWORK_UNAVAILABLE");
            try (InputStream input = http.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (output.size() + read > 32768) throw new MediaFailure("INVALID_MEDIA_GRANT");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * Reads a 409 error body of at most 32 KiB and returns its code only when it is one of the two
     * stale codes; anything else, including unreadable JSON, gives null.
     */
    private static String conflictCode(InputStream stream) {
        if (stream == null) return null;
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                if (output.size() + read > 32768) return null;
                output.write(buffer, 0, read);
            }
            Object value = new JSONObject(
                    new String(output.toByteArray(), StandardCharsets.UTF_8)).opt("code");
            return "MEDIA_GENERATION_STALE".equals(value) ? "MEDIA_GENERATION_STALE"
                    : "MEDIA_HEALTH_STALE".equals(value) ? "MEDIA_HEALTH_STALE" : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static JSONObject post(String apiOrigin, String action, String token) throws Exception {
        return post(apiOrigin, action, token, null);
    }

    /**
     * POSTs the native token in a JSON body to the native media endpoint. Statuses map as in
     * devicePost, without the 409 handling. A successful leave returns an empty object without
     * reading the body; other actions return the parsed body, limited to 16 KiB.
     */
    private static JSONObject post(String apiOrigin, String action, String token,
                                   IntConsumer statusObserver) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(apiOrigin + "/api/native/media/" + action).openConnection();
        http.setInstanceFollowRedirects(false); http.setConnectTimeout(4000); http.setReadTimeout(5000);
        http.setRequestMethod("POST"); http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("Accept", "application/json");
        byte[] bytes = new JSONObject().put("nativeToken", token).toString().getBytes(StandardCharsets.UTF_8);
        http.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = http.getOutputStream()) { output.write(bytes); }
            int status = http.getResponseCode();
            if (statusObserver != null) {
                try {
                    statusObserver.accept(status);
                } catch (RuntimeException ignored) {
                    // Diagnostics must not change the business result.
                }
            }
            if (status == 401 || status == 403 || status == 410) throw new MediaFailure("MEDIA_SESSION_REVOKED");
            if (status < 200 || status >= 300) throw new MediaFailure("NETWORK_UNAVAILABLE");
            if ("leave".equals(action)) return new JSONObject();
            try (InputStream input = http.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (output.size() + read > 16384) throw new MediaFailure("INVALID_MEDIA_GRANT");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { http.disconnect(); }
    }

    /**
     * Carries a protocol error code through the network helpers; callers read code to pick the
     * stop reason and diagnostics number.
     */
    private static final class MediaFailure extends Exception {
        final String code;
        MediaFailure(String code) { this.code = code; }
    }

    // Confirms that the opened camera faces the remembered direction, switching once if needed.
    private final class CameraFacingCheck implements Runnable {
        /**
         * The serial is taken at construction, so any later cancelCameraFacingCheck makes this
         * check permanently out of date.
         */
        final long serial = cameraFacingSerial;
        final CameraFacingAttempt attempt;
        final long operation;

        CameraFacingCheck(CameraFacingAttempt attempt, long operation) {
            this.attempt = attempt;
            this.operation = operation;
        }

        /**
         * The check's context is still the one it was created in: same serial, engine, owner,
         * media generation, source and camera identity, and the camera is still wanted, captured
         * in the foreground and authorized, with no placeholder active. The capture operation is
         * left out so rearmCameraFacingCheck can move an attempt across operations.
         */
        boolean contextCurrent() {
            return serial == cameraFacingSerial && engine == attempt.target
                    && generation == attempt.owner && mediaGeneration == attempt.media
                    && captureSourceVersion == attempt.source
                    && attempt.identity.equals(cameraIdentity()) && !attempt.identity.isEmpty()
                    && !closed && !switching && foreground && authorized() && cameraPermission()
                    && cameraCaptured && capture.camera() && !placeholder.active()
                    && (!capture.interrupted() || resumeRequested)
                    && (session == null ? previewOnly : policy.current(attempt.owner));
        }

        /**
         * Adds the operation match to contextCurrent; every step of run checks this again after
         * calling the engine.
         */
        boolean current() {
            return contextCurrent() && capture.operation() == operation;
        }

        /**
         * Polls every 250 ms. An unknown direction or a camera that is off is checked again. A
         * match, or no requested direction, saves the observed one. A mismatch switches the camera
         * once and checks again. For example, with rear requested and front observed, the first
         * run switches, and later runs save rear once the engine reports it. A failed switch or an
         * engine exception stops the session.
         */
        @Override public void run() {
            if (!current()) return;
            if (!attempt.withinDeadline()) { finishUnconfirmed(); return; }
            attempt.attempts++;
            try {
                if (!attempt.target.isCameraOn()) {
                    facingRecord(3, attempt.requested, null, 0, 14);
                    again(); return;
                }
                AliRtcEngine.AliRtcCameraDirection observed = attempt.target.getCurrentCameraDirection();
                if (!current()) return;
                facingRecord(attempt.corrected ? 5 : 3, attempt.requested, observed, 0,
                        validCameraDirection(observed) ? 0 : 11);
                if (!validCameraDirection(observed)) { again(); return; }
                if (!validCameraDirection(attempt.requested) || observed == attempt.requested) {
                    savedCameraDirection = observed; savedCameraIdentity = attempt.identity;
                    cancelCameraFacingCheck(); return;
                }
                if (!attempt.corrected) {
                    attempt.corrected = true;
                    int code = attempt.target.switchCamera();
                    facingRecord(4, attempt.requested, observed, code, 0);
                    if (!current()) return;
                    if (code != 0) { stop("CAPTURE_FAILED", true); return; }
                }
                again();
            } catch (RuntimeException exception) {
                if (current()) {
                    facingRecord(5, attempt.requested, null, -1, 0);
                    stop("CAPTURE_FAILED", true);
                }
            }
        }

        /**
         * Reschedules while the attempt has time left; when the deadline or attempt limit is
         * reached the check ends unconfirmed.
         */
        private void again() {
            if (current() && attempt.withinDeadline()) main.postDelayed(this, 250L);
            else if (current()) finishUnconfirmed();
        }

        /**
         * Gives up without changing the saved direction, and records skip code 15.
         */
        private void finishUnconfirmed() {
            facingRecord(5, attempt.requested, null, 0, 15);
            cancelCameraFacingCheck();
        }
    }

    /**
     * Snapshots the engine, identity and stamps when created, so the checks built from it all
     * compare against the same starting context.
     */
    private final class CameraFacingAttempt {
        final AliRtcEngine target = engine;
        final String identity = cameraIdentity();
        final long owner = generation, media = mediaGeneration, source = captureSourceVersion;
        final AliRtcEngine.AliRtcCameraDirection requested;
        final long deadline = SystemClock.elapsedRealtime() + 2000L;
        int attempts;
        boolean corrected;

        CameraFacingAttempt(AliRtcEngine.AliRtcCameraDirection requested) {
            this.requested = requested;
        }

        /**
         * An attempt ends after 2 seconds of elapsed realtime or 8 runs, whichever comes first.
         */
        boolean withinDeadline() {
            return SystemClock.elapsedRealtime() < deadline && attempts < 8;
        }
    }
}
