/*
 * Plain JUnit checks of the policy objects behind the live bridge and media sending. They cover
 * capture commands, entry tokens, origins and grants, session and viewer generations, RTC release,
 * remote subscriptions, publish readiness, reference-run bounds, upload stages and import checks.
 * Each test builds its own objects with inline fakes, such as a list of queued Runnables for
 * LiveRtcLifecycle and the Calls adapter that logs subscribe calls.
 */
package com.chat.base.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.chat.base.media.MediaImportOutcome;
import com.chat.base.media.MediaSendTracePlan;
import com.chat.base.media.MediaUploadState;
import com.chat.base.media.MediaUploadState.Stage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/** The rules the live bridge and the media send path rest on (plain JVM). */
public class LiveRulesTest {
    /**
     * Lowercase on purpose: the viewer grant test expects the upper-case form to be refused.
     */
    private static final String ID = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";

    @Test
    public void captureCommandsRefuseStaleOrConflictingValuesButApplyOffRequests() {
        LiveCapturePolicy policy = new LiveCapturePolicy();
        policy.begin(true, true, 5, 1, 7);
        // A command differing from begin only in the last value, 8 instead of 7, is refused and
        // leaves the microphone on.
        assertFalse(policy.command(false, false, 5, 1, 8));
        assertTrue(policy.microphone());
        // With matching values, a request turning the microphone off is applied even though
        // command returns false.
        assertFalse(policy.command(false, true, 5, 1, 7));
        assertFalse(policy.microphone());
        // After that, 5 is no longer current, and a command with 9, 2 and the original 7 is
        // accepted.
        assertFalse(policy.current(5));
        assertTrue(policy.command(true, true, 9, 2, 7));
    }

    @Test
    public void captureRecoveryWindowIsSetOnceAndClosesAtItsDeadline() {
        LiveCapturePolicy policy = new LiveCapturePolicy();
        policy.begin(true, true, 0, 0, 0);
        // A second interrupt returns the same operation, so the window opened at 1_000 is kept.
        // Resume then works at 60_999 and fails at 61_000, a 60_000 window from the first
        // interrupt.
        long operation = policy.interrupt(1_000);
        assertEquals(operation, policy.interrupt(30_000));
        assertTrue(policy.resume(60_999));
        assertFalse(policy.resume(61_000));
    }

    @Test
    public void entryTokensAreSingleUseAndBoundToTheOrigin() {
        // A plain http URL gets an empty token.
        assertEquals("", LiveEntryGate.issue("http://example.com/live"));
        String token = LiveEntryGate.issue("https://live.example/rooms/a");
        // Once a consume with another origin has failed, the same token is refused even for its
        // own origin, so any attempt spends it.
        assertFalse(LiveEntryGate.consume(token, "https://other.example/"));
        assertFalse(LiveEntryGate.consume(token, "https://live.example/"));
        // Host case, the default port 443 and the path are ignored in the comparison.
        assertTrue(LiveEntryGate.consume(LiveEntryGate.issue("https://live.example/"), "https://LIVE.example:443/x"));
    }

    @Test
    public void originsAllowHttpsOrDebugLoopbackAndDropTheDefaultPort() {
        // Lowercases the host and drops port 443 and the path.
        assertEquals("https://a.example", LiveSessionPolicy.origin("https://A.example:443/p", false));
        assertEquals("http://127.0.0.1:8080", LiveSessionPolicy.origin("http://127.0.0.1:8080/", true));
        // Plain http loopback is allowed only when the debug flag is true.
        assertNull(LiveSessionPolicy.origin("http://127.0.0.1:8080/", false));
        // User info in the URL and port 0 are both refused.
        assertNull(LiveSessionPolicy.origin("https://u@a.example/", false));
        assertNull(LiveSessionPolicy.origin("https://a.example:0/", false));
        assertFalse(LiveSessionPolicy.sameOrigin("nonsense", "nonsense", true));
    }

    @Test
    public void publisherGrantsExpireWithinThreeMinutesAndNameValidIds() {
        // With now at 0, an expiry of 180_000 passes and 180_001 fails. An expiry equal to now,
        // mismatched session ids, or a channel with a space also fails.
        assertTrue(LiveSessionPolicy.validGrant("s", "s", "ch", "u", 180_000, 0));
        assertFalse(LiveSessionPolicy.validGrant("s", "s", "ch", "u", 180_001, 0));
        assertFalse(LiveSessionPolicy.validGrant("s", "s", "ch", "u", 0, 0));
        assertFalse(LiveSessionPolicy.validGrant("s", "t", "ch", "u", 1, 0));
        assertFalse(LiveSessionPolicy.validGrant("s", "s", "c h", "u", 1, 0));
    }

    @Test
    public void oneSessionAtATimeAndStopMakesOldGenerationsStale() {
        LiveSessionPolicy policy = new LiveSessionPolicy();
        long first = policy.begin("a");
        // A second begin before stop throws. After stop the first generation is stale, and the
        // next begin answers first + 2.
        assertThrows(IllegalStateException.class, () -> policy.begin("b"));
        policy.stop();
        assertFalse(policy.current(first));
        assertEquals(first + 2, policy.begin("b"));
    }

    @Test
    public void immersiveNeedsARoomRouteButLeavingIsAlwaysAllowed() {
        String room = "https://a.example/rooms/" + ID + "/";
        assertTrue(LivePresentationPolicy.request(true, room));
        assertFalse(LivePresentationPolicy.request(false, "https://a.example/"));
        // The room route needs a UUID segment, so /rooms/42 throws. A non-boolean value such as
        // the string "true" also throws instead of being read as true.
        assertThrows(IllegalArgumentException.class, () -> LivePresentationPolicy.request(true, "https://a.example/rooms/42"));
        assertThrows(IllegalArgumentException.class, () -> LivePresentationPolicy.request("true", room));
    }

    @Test
    public void rtcTicketIsFreedOnlyWhenDestroyReturnsAndCompletes() {
        List<Runnable> queued = new ArrayList<>();
        LiveRtcLifecycle rtc = new LiveRtcLifecycle(queued::add);
        LiveRtcLifecycle.Ticket ticket = rtc.acquire();
        // The first string is only JUnit's failure message; the exception's own message is not
        // checked here.
        assertThrows("LIVE_BUSY", IllegalStateException.class, rtc::acquire);
        Runnable[] completion = new Runnable[1];
        boolean[] released = new boolean[1];
        // The destroy step receives a completion callback the test keeps, so the test controls
        // when destruction finishes.
        rtc.release(ticket, done -> completion[0] = done, () -> released[0] = true);
        assertEquals("RELEASING", rtc.idleState());
        queued.get(0).run();
        // Running the queued task alone leaves the state RELEASING. Only the completion frees the
        // slot and fires the released callback.
        assertEquals("RELEASING", rtc.idleState());
        completion[0].run();
        assertTrue(released[0]);
        assertEquals("IDLE", rtc.idleState());
    }

    @Test
    public void aRejectedDestroyLeavesTheTicketFailed() {
        // An executor that rejects every task makes the destroy unschedulable. The ticket is then
        // never freed, and acquire reports MEDIA_RELEASE_FAILED.
        LiveRtcLifecycle rtc = new LiveRtcLifecycle(task -> { throw new RejectedExecutionException(); });
        rtc.release(rtc.acquire(), done -> done.run());
        IllegalStateException busy = assertThrows(IllegalStateException.class, rtc::acquire);
        assertEquals("MEDIA_RELEASE_FAILED", busy.getMessage());
    }

    /**
     * Logs each call as uid + track + flag. Subscribes always return 0 and unsubscribes return
     * result, so setting result to -1 makes every unsubscribe fail.
     */
    private static final class Calls implements LiveRemoteSubscriptions.Adapter {
        final List<String> calls = new ArrayList<>();
        int result;
        boolean failedClosed;
        @Override public int subscribe(String uid, LiveRemoteSubscriptions.Track track, boolean subscribe) {
            calls.add(uid + track + subscribe);
            return subscribe ? 0 : result;
        }
        @Override public void failedClosed() { failedClosed = true; }
    }

    @Test
    public void onlyAuthorizedModesAreSubscribedAndStrangersLeaveRoomForPublishers() {
        Calls adapter = new Calls();
        LiveRemoteSubscriptions subs = new LiveRemoteSubscriptions(adapter, Runnable::run);
        subs.begin(1);
        subs.joined(1);
        // Fourteen unauthorized users come online before any authorization is given.
        for (int i = 0; i < 14; i++) subs.online(1, "s" + i, true);
        // host may receive audio only, and s0 the screen track only.
        subs.authorize(1, Map.of("host", "AUDIO", "s0", "SCREEN"));
        subs.online(1, "host", true);
        subs.available(1, "host", true, true);
        subs.available(1, "s0", true, true, true);
        assertTrue(subs.requested("host", LiveRemoteSubscriptions.Track.AUDIO));
        assertFalse(subs.requested("host", LiveRemoteSubscriptions.Track.VIDEO));
        assertFalse(subs.requested("s0", LiveRemoteSubscriptions.Track.AUDIO));
        assertTrue(subs.requested("s0", LiveRemoteSubscriptions.Track.SCREEN));
        // s13 is not in the authorization map, so its availability causes no adapter call at all.
        subs.available(1, "s13", true, true);
        assertFalse(adapter.calls.stream().anyMatch(c -> c.startsWith("s13")));
    }

    @Test
    public void aFailedUnsubscribeFailsClosed() {
        Calls adapter = new Calls();
        adapter.result = -1;
        LiveRemoteSubscriptions subs = new LiveRemoteSubscriptions(adapter, Runnable::run);
        subs.begin(1);
        subs.joined(1);
        subs.authorize(1, Map.of("host", "VIDEO"));
        subs.online(1, "host", true);
        subs.available(1, "host", true, true);
        // Emptying the authorization forces an unsubscribe of host, which returns -1. The
        // adapter's failedClosed must run, and no track stays requested.
        subs.authorize(1, Map.of());
        assertTrue(adapter.failedClosed);
        assertFalse(subs.requested("host", LiveRemoteSubscriptions.Track.AUDIO));
    }

    @Test
    public void publishingNeedsJoinPublishedStatePacketsAndVideoEvidence() {
        LivePublishReadiness ready = new LivePublishReadiness();
        ready.begin(true);
        assertEquals("CONNECTING", ready.phase());
        ready.joined();
        ready.state(false, 3);
        ready.firstPacket(false);
        ready.state(true, 3);
        // After join, a published state and a first packet, two evidence bits remain in the mask:
        // 16 | 32 = 48.
        assertEquals(16 | 32, ready.missingEvidence());
        ready.videoSendStats(1_000, 100, 25);
        ready.videoSendStats(1_000, 200, 25);
        // Send stats whose second value grows from 100 to 200 still leave the phase JOINED; the
        // video stats below reach PUBLISHING.
        assertEquals("JOINED", ready.phase());
        ready.videoStats(25, 25, 25, 720, 1280, 720, 1280);
        assertEquals("PUBLISHING", ready.phase());
        // A state report of 2 instead of 3 drops the phase back to JOINED.
        ready.state(true, 2);
        assertEquals("JOINED", ready.phase());
    }

    @Test
    public void audioGrowthNeedsTwoSamplesAndALostStateDropsIt() {
        LivePublishReadiness ready = new LivePublishReadiness();
        ready.begin(false);
        ready.joined();
        ready.state(false, 3);
        ready.audioStats(32, 100, 5);
        // One audio sample is not enough. The second, with its middle value grown from 100 to 200,
        // reaches PUBLISHING.
        assertEquals("JOINED", ready.phase());
        ready.audioStats(32, 200, 10);
        assertEquals("PUBLISHING", ready.phase());
        // Losing the state (1) and regaining it (3) resets the growth check, so a single new
        // sample at 300 leaves the phase JOINED even though it exceeds 200.
        ready.state(false, 1);
        ready.state(false, 3);
        ready.audioStats(32, 300, 15);
        assertEquals("JOINED", ready.phase());
    }

    @Test
    public void viewerGrantsNeedAnArtcStreamAnHttpsHlsAndAShortExpiry() {
        String rts = "artc://live.example/app/stream";
        // With now at 0, the expiry may be at most 180_000. The stream must use the artc scheme,
        // HLS must be empty or https, and upper-case ids fail.
        assertTrue(LiveViewerPolicy.validGrant(ID, ID, rts, "", 180_000, 0, false));
        assertFalse(LiveViewerPolicy.validGrant(ID, ID, rts, "", 180_001, 0, false));
        assertFalse(LiveViewerPolicy.validGrant(ID, ID, "rtmp://live.example/s", "", 1, 0, false));
        assertFalse(LiveViewerPolicy.validGrant(ID, ID, rts, "http://cdn.example/a.m3u8", 1, 0, false));
        assertFalse(LiveViewerPolicy.validGrant(ID.toUpperCase(), ID.toUpperCase(), rts, "", 1, 0, false));
    }

    @Test
    public void playbackEndpointNeedsTheHttpsPageOriginWithoutAPath() {
        String token = "a".repeat(43);
        // The endpoint is built from the API origin with port 443 dropped, and the page path is
        // ignored.
        assertEquals("https://a.example/api/sessions/" + ID + "/playback",
                LiveViewerPolicy.endpoint("https://a.example/rooms/x", "https://a.example:443", ID, token));
        // An API origin with a path, a page on another host, or a token shorter than 43 characters
        // gives null.
        assertNull(LiveViewerPolicy.endpoint("https://a.example/", "https://a.example/api", ID, token));
        assertNull(LiveViewerPolicy.endpoint("https://b.example/", "https://a.example", ID, token));
        assertNull(LiveViewerPolicy.endpoint("https://a.example/", "https://a.example", ID, "short"));
    }

    @Test
    public void viewerRestartsTwiceAndItsDeadlineFollowsTheGrant() {
        LiveViewerPolicy viewer = new LiveViewerPolicy();
        long gen = viewer.begin(ID, ID, 0);
        // A begin for another session while one is active throws, and only one refresh may be open
        // at a time.
        assertThrows(IllegalStateException.class, () -> viewer.begin("1a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", ID, 0));
        assertTrue(viewer.beginRefresh());
        assertFalse(viewer.beginRefresh());
        assertTrue(viewer.authorize(gen, "u", 5_000, 1_000, 100));
        // With these values, remaining at time 100 is 4_000, which is 5_000 minus 1_000.
        assertEquals(4_000, viewer.remaining(100));
        for (int i = 0; i < 2; i++) {
            // Each failure is reported once, and a refresh and authorize cycle rearms it. After
            // two cycles a third failure is refused, so two restarts are allowed.
            assertTrue(viewer.playerFailed(gen));
            assertFalse(viewer.playerFailed(gen));
            viewer.beginRefresh();
            viewer.authorize(gen, "u", 5_000, 1_000, 100);
        }
        assertFalse(viewer.playerFailed(gen));
        viewer.stop();
        // After stop, beginning again even with the same ids throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> viewer.begin(ID, ID, 0));
    }

    @Test
    public void referenceRunsAreBoundedAndSampledByDuration() {
        assertEquals(180_000L, LiveMinimalSdkPolicy.duration(null));
        assertEquals(900_000L, LiveMinimalSdkPolicy.duration(900_000));
        // A missing duration defaults to 180_000. Values below it or not whole numbers throw.
        assertThrows(IllegalArgumentException.class, () -> LiveMinimalSdkPolicy.duration(179_999));
        assertThrows(IllegalArgumentException.class, () -> LiveMinimalSdkPolicy.duration(180_000.5));
        assertEquals(1_000L, LiveMinimalSdkPolicy.samplePeriod(180_000));
        assertEquals(4_523L, LiveMinimalSdkPolicy.samplePeriod(900_000));
        LiveMinimalSdkPolicy run = new LiveMinimalSdkPolicy();
        run.begin(ID, ID, 0, 180_000);
        // Before any authorization a stop check at 10_000 reports AUTH_EXPIRED. At 180_000 the
        // duration bound wins.
        assertEquals("AUTH_EXPIRED", run.stopReason(10_000));
        assertEquals("BOUND_180S_REACHED", run.stopReason(180_000));
        assertTrue(run.beginRefresh());
        assertTrue(run.authorize(1, "artc://a/b", 1_060_000, 1_000_000, 5_000));
        // The grant's remaining time is 1_060_000 minus 1_000_000, which is 60_000, asked at the
        // same 5_000 used in authorize.
        assertEquals(60_000L, run.grantRemaining(5_000));
    }

    @Test
    public void uploadStagesRunInOrderAndFallbackStartsAtMostOnce() {
        MediaUploadState upload = new MediaUploadState("t");
        // A stage cannot be skipped: DIRECT_UPLOADED before DIRECT_UPLOADING throws.
        assertThrows(IllegalStateException.class, () -> upload.transition(Stage.DIRECT_UPLOADED));
        upload.transition(Stage.DIRECT_UPLOADING);
        assertFalse(upload.canSendMessage());
        upload.transition(Stage.FAILED);
        // Once FAILED, no fallback can begin.
        assertFalse(upload.beginFallback("late"));
        MediaUploadState other = new MediaUploadState("u");
        assertTrue(other.beginFallback("slow"));
        // A fresh state allows one fallback only, and after COMPLETED_VERIFIED the message may be
        // sent.
        assertFalse(other.beginFallback("again"));
        other.transition(Stage.COMPLETED_VERIFIED);
        assertTrue(other.canSendMessage());
    }

    @Test
    public void importChecksRunPathFileReadableSizeInOrder() {
        // Checks run in order, and a blank path is reported first although every other check would
        // also fail.
        assertEquals(MediaImportOutcome.EMPTY_PATH, MediaImportOutcome.validate(" ", false, false, 0));
        assertEquals(MediaImportOutcome.NOT_FILE, MediaImportOutcome.validate("/a", false, false, 0));
        assertEquals(MediaImportOutcome.UNREADABLE, MediaImportOutcome.validate("/a", true, false, 0));
        assertEquals(MediaImportOutcome.ZERO_BYTES, MediaImportOutcome.validate("/a", true, true, 0));
        assertEquals(MediaImportOutcome.OK, MediaImportOutcome.validate("/a", true, true, 1));
    }

    @Test
    public void aLocalFileIsPendingUntilUploadedButAVideoCoverWhileItIsLocal() {
        // With no remote URL the attachment is pending. An uploaded image is not pending even with
        // a local cover, but an uploaded video with a local cover path still is.
        assertTrue(MediaSendTracePlan.hasPendingAttachment(null, "/a.jpg", false, null));
        assertFalse(MediaSendTracePlan.hasPendingAttachment("https://cdn/a.jpg", "/a.jpg", false, "/c.jpg"));
        assertTrue(MediaSendTracePlan.hasPendingAttachment("https://cdn/a.mp4", "/a.mp4", true, "/c.jpg"));
    }
}
