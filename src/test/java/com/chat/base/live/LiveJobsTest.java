/*
 * Drives LiveMediaController under Robolectric. Requests go in as JSON strings through
 * bridge.request, and replies come back through a callback into replies. Scripts the bridge pushes
 * to the page through evaluateJavascript collect in the static events list. A shared BackendServer
 * issues live sessions, viewer tokens and grants over HTTPS, so setUp installs a default SSL
 * socket factory that trusts it and tearDown restores the old one. Work finishes on other threads
 * and the main looper, so every wait goes through settle, and tearDown waits for the shared RTC
 * lifecycle to be idle before the next test.
 */
package com.chat.base.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elvirex.im.local.AppTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stub.server.BackendServer;
import stub.server.LiveApi;

/** The zhongheLive bridge (LiveMediaController) against the backend and RTC stand-ins. */
@RunWith(AppTestRunner.class)
public class LiveJobsTest {
    /**
     * Static so the static nested Page class can append to it; setUp clears it before each test.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    static class Page extends WebView {
        Page(android.content.Context context) { super(context); }
        /**
         * Stores each script instead of running it and never calls the callback, so page events
         * are observed only as text.
         */
        @Override public void evaluateJavascript(String script, ValueCallback<String> callback) { events.add(script); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private BackendServer server;
    private SSLSocketFactory defaultTls;
    private LiveMediaController bridge;
    private String origin;
    /**
     * Read by the trust supplier passed to the bridge; a test sets it to false before starting to
     * see an untrusted entry refused.
     */
    private boolean trusted = true;

    @Before
    public void setUp() throws Exception {
        events.clear();
        server = BackendServer.shared();
        defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.web.trust().getSocketFactory());
        origin = server.apiUrl().replace("/v1/", "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Page page = new Page(activity);
        // A random room path under the backend origin gives each test its own page URL.
        page.loadUrl(origin + "/rooms/" + java.util.UUID.randomUUID());
        // The lambda reads trusted on each call, so a change made inside a test takes effect on
        // the next request.
        bridge = new LiveMediaController(activity, page, new FrameLayout(activity), () -> trusted, true);
    }

    @After
    public void tearDown() throws Exception {
        bridge.close();
        // The shared RTC slot is freed through the loopers after close; a test that ends first leaves it taken.
        java.lang.reflect.Field rtc = LiveMediaController.class.getDeclaredField("RTC");
        rtc.setAccessible(true);
        LiveRtcLifecycle lifecycle = (LiveRtcLifecycle) rtc.get(null);
        settle(() -> "IDLE".equals(lifecycle.idleState()));
        // Puts back the grant lifetime that the expired-grant test lowers, because the server
        // instance is shared.
        server.live.grantLifetimeMs = 120_000L;
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
    }

    private JSONObject send(JSONObject request) throws Exception {
        replies.clear();
        // Every request carries protocolVersion 1. put changes the caller's object and returns it,
        // so the call chains.
        bridge.request(request.put("protocolVersion", 1).toString(), replies::add);
        // Only the first reply is parsed. If none arrives within settle's bound, replies.get(0)
        // throws.
        settle(() -> !replies.isEmpty());
        return new JSONObject(replies.get(0));
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, each advancing the main looper by 100 ms of fake time and sleeping
        // 10 ms of real time so other threads progress. That is up to 30 s of looper time. A
        // timeout returns silently and leaves the failure to the caller's assertion.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static boolean emitted(String text) { return events.stream().anyMatch(e -> e.contains(text)); }

    private static JSONObject lastCapture() throws Exception {
        // Scans newest first. The text between "detail:" (7 characters) and the last "}));" is
        // parsed as the object holding captureState. An empty object comes back when no such event
        // exists.
        for (int i = events.size() - 1; i >= 0; i--) {
            String e = events.get(i);
            if (e.contains("captureState")) return new JSONObject(e.substring(e.indexOf("detail:") + 7, e.lastIndexOf("}));"))).getJSONObject("captureState");
        }
        return new JSONObject();
    }

    private JSONObject start(LiveApi.Session session) throws Exception {
        // Sends only the session's native token in the ticket, unlike startDevice, which sends a
        // media device block and a capture policy.
        return send(new JSONObject().put("action", "start").put("apiOrigin", origin).put("sessionId", session.id)
                .put("ticket", new JSONObject().put("nativeToken", session.nativeToken)));
    }

    @Test
    public void capabilitiesAnswerReadyWithTheFeaturesAndNoViewerWithoutALicence() throws Exception {
        JSONObject reply = send(new JSONObject().put("action", "capabilities"));
        assertEquals("READY", reply.getString("code"));
        assertTrue(reply.getJSONObject("capabilities").getBoolean("placeholderPublisher"));
        assertTrue(reply.getBoolean("artc"));
        assertFalse(reply.getBoolean("rtsViewer"));
    }

    @Test
    public void startIsRefusedForAnUntrustedEntry() throws Exception {
        // Set before start so the supplier answers false; the server session must also show that
        // no grant was given.
        trusted = false;
        LiveApi.Session session = server.live.goLive(server.live.room("r", "h"), "VIDEO");
        assertEquals("UNTRUSTED_LIVE_ENTRY", start(session).getString("code"));
        assertFalse(session.granted);
    }

    @Test
    public void startWithAnExpiredGrantStopsWithInvalidMediaGrant() throws Exception {
        // A negative lifetime makes the server hand out a grant that has already expired.
        server.live.grantLifetimeMs = -1_000L;
        JSONObject reply = start(server.live.goLive(server.live.room("r", "h"), "VIDEO"));
        assertFalse(reply.getBoolean("success"));
        assertEquals("INVALID_MEDIA_GRANT", reply.getString("code"));
    }

    @Test
    public void aValidGrantJoinsAndReachesPublishing() throws Exception {
        assertEquals("JOINED", start(server.live.goLive(server.live.room("r", "h"), "VIDEO")).getString("code"));
        // The reply only says JOINED; PUBLISHING arrives later as a page event, hence the wait.
        settle(() -> emitted("\"state\":\"PUBLISHING\""));
        assertTrue(emitted("\"state\":\"PUBLISHING\""));
    }

    private LiveApi.Session startDevice() throws Exception {
        LiveApi.Session session = server.live.goLive(server.live.room("r", "h"), "VIDEO");
        // Starts with the device credentials, both capture sources on, and operation generation 1.
        // The reply is not checked; only the later PUBLISHING event is awaited.
        send(new JSONObject().put("action", "start").put("apiOrigin", origin).put("sessionId", session.id)
                .put("mediaDevice", new JSONObject().put("deviceToken", session.deviceToken).put("deviceId", session.deviceId)
                        .put("revision", 1).put("controllerEpoch", 1))
                .put("initialCapturePolicy", new JSONObject().put("microphoneEnabled", true).put("cameraEnabled", true))
                .put("captureProtocolVersion", 1).put("operationGeneration", 1));
        settle(() -> emitted("\"state\":\"PUBLISHING\""));
        return session;
    }

    @Test
    public void theMicrophoneServiceRunsWithTheSessionAndStopSendsLeave() throws Exception {
        LiveApi.Session session = startDevice();
        // The first service started must be the microphone service, tagged with this session's id.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LiveMicrophoneService.class.getName(), service.getComponent().getClassName());
        assertEquals(session.id, service.getStringExtra("sessionId"));
        // The system runs the started service, which goes to the foreground before it can be stopped.
        Robolectric.buildService(LiveMicrophoneService.class, service).create().startCommand(0, 1);
        assertEquals("STOPPED", send(new JSONObject().put("action", "stop")).getString("code"));
        // Stop answers STOPPED at once, but the leave reaches the server later, so the wait is on
        // session.ended.
        settle(() -> session.ended);
        assertTrue(session.ended);
        assertEquals(LiveMicrophoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void capturePolicyTurnsCameraIntoPlaceholderAndMicrophoneOff() throws Exception {
        startDevice();
        // Uses operation generation 2, one past the 1 that startDevice sent, and turns both
        // sources off.
        JSONObject reply = send(new JSONObject().put("action", "capturePolicy").put("captureProtocolVersion", 1)
                .put("operationGeneration", 2).put("capturePolicy", new JSONObject().put("microphoneEnabled", false).put("cameraEnabled", false)));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // Parse errors count as not done yet, so a malformed event only prolongs the wait.
        settle(() -> { try { return "PUBLISHING".equals(lastCapture().optString("placeholder")); } catch (Exception e) { return false; } });
        JSONObject state = lastCapture();
        assertEquals(state.toString(), "PUBLISHING", state.getString("placeholder"));
        assertEquals("OFF_BY_USER", state.getString("camera"));
        assertEquals("OFF_BY_USER", state.getString("microphone"));
    }

    @Test
    public void watchStartIsRefusedWhileThePlayerLicenceIsRefused() throws Exception {
        LiveApi.Session session = server.live.goLive(server.live.room("r", "h"), "VIDEO");
        // A freshly admitted viewer token is sent, so the RTS_UNAVAILABLE refusal does not come
        // from missing access.
        JSONObject reply = send(new JSONObject().put("action", "watchStart").put("viewerId", java.util.UUID.randomUUID().toString())
                .put("sessionId", session.id).put("accessToken", server.live.admitViewer(session)).put("apiOrigin", server.web.httpsOrigin()));
        assertFalse(reply.getBoolean("success"));
        assertEquals("RTS_UNAVAILABLE", reply.getString("code"));
    }

    @Test
    public void thePlaybackGrantWaitsForTheHostThenValidatesAndABadTokenIsRevoked() throws Exception {
        LiveApi.Session session = server.live.goLive(server.live.room("r", "h"), "VIDEO");
        String token = server.live.admitViewer(session), https = server.web.httpsOrigin();
        String endpoint = LiveViewerPolicy.endpoint(https + "/rooms/" + session.room.id, https, session.id, token);
        // Before the host starts, the playback endpoint answers MEDIA_NOT_READY for the same valid
        // token.
        assertEquals("MEDIA_NOT_READY", failure(endpoint, token));
        start(session);
        JSONObject grant = new JSONObject(LiveViewerHttp.get(endpoint, token, new LiveViewerHttp.Request(), 4_000));
        // The grant is checked against the real clock, so its expiresAt has to pass the policy's
        // window from now.
        assertTrue(LiveViewerPolicy.validGrant(session.id, grant.getString("sessionId"), grant.getString("rts"),
                grant.getString("hls"), grant.getLong("expiresAt"), System.currentTimeMillis(), false));
        // A 43-character token, the length the endpoint builder accepts, that the server never
        // issued is answered VIEWER_AUTH_REVOKED.
        assertEquals("VIEWER_AUTH_REVOKED", failure(endpoint, "x".repeat(43)));
    }

    /**
     * Reduces a request to one string: OK on success, the Failure's code, or any other exception's
     * text, so an unexpected error shows up in the assertion message.
     */
    private static String failure(String endpoint, String token) {
        try {
            LiveViewerHttp.get(endpoint, token, new LiveViewerHttp.Request(), 4_000);
            return "OK";
        } catch (LiveViewerHttp.Failure failure) {
            return failure.code;
        } catch (Exception other) {
            return other.toString();
        }
    }
}
