/*
 * Unit checks of policy helpers used by the feed, moments, social requests and incoming calls.
 * Most tests call static rule methods with values at their limits. The FeedSaveJob test walks one
 * job object through its states. The request test feeds RxJava observables through SocialRequest
 * on trampoline schedulers, so each outcome is recorded before the helper returns.
 */
package com.chat.uikit.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chat.base.config.WKApiConfig;
import com.chat.base.net.IRequestResultListener;
import com.chat.uikit.IncomingCallRoute;
import com.chat.uikit.feed.FeedItem;
import com.chat.uikit.feed.FeedMediaPolicy;
import com.chat.uikit.feed.FeedSaveJob;
import com.chat.uikit.feed.FeedSharePayload;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/** The rules of feed media, sharing, saving, moment media, social requests and incoming call routes. */
@RunWith(AppTestRunner.class)
public class SocialPolicyRulesTest {
    /**
     * API origin: baseUrl up to its "/v1/" segment, the base that feed media URLs are checked
     * against.
     */
    private static final String ORIGIN = WKApiConfig.baseUrl.substring(0, WKApiConfig.baseUrl.indexOf("/v1/"));

    @Test
    public void feedMediaNeedsARemainderNoEncodedSeparatorAndAnHttpsCdnHost() {
        assertTrue(FeedMediaPolicy.allowed(ORIGIN + "/v1/file/preview/a/b.png?t=1&revision=2"));
        // A bare preview prefix with nothing after it is refused, as is a percent-encoded slash in
        // the path.
        assertFalse(FeedMediaPolicy.allowed(ORIGIN + "/v1/file/preview/"));
        assertFalse(FeedMediaPolicy.allowed(ORIGIN + "/v1/file/preview/a%2F..%2Fb.png"));
        assertFalse(FeedMediaPolicy.allowed(null));
        // A CDN host set through this system property is accepted over https with any path; the
        // finally block clears it so later tests see the default.
        System.setProperty("wk.media.cdn", "cdn.example");
        try {
            assertTrue(FeedMediaPolicy.allowed("https://cdn.example/any/path.png?sig=1"));
            assertFalse(FeedMediaPolicy.allowed("http://cdn.example/any/path.png"));
        } finally {
            System.clearProperty("wk.media.cdn");
        }
    }

    private static FeedItem item(String status, long expiresAt) {
        FeedItem item = new FeedItem();
        item.id = 42;
        item.content = "body";
        // One image the predicate allows and one it rejects, plus a link whose query carries a
        // signature parameter, so both a kept media line and the drop markers appear.
        item.imgs = List.of("https://ok.example/a.png", "https://bad.example/b.png");
        item.link_url = "https://news.example/p?id=1&X-Amz-Signature=abc";
        item.media_status = status;
        item.media_expires_at = expiresAt;
        return item;
    }

    @Test
    public void shareTextKeepsAllowedMediaMarksDroppedLinksAndLeavesExpiredMediaOut() {
        // With expiry 0 at time 100 the media is live: the allowed image is kept, the other
        // becomes one marker line, and the signed link becomes the link marker.
        String live = FeedSharePayload.text(item("", 0), u -> u, u -> u.contains("ok.example"), 100);
        assertEquals("[快讯] 官方助手\nbody\nhttps://ok.example/a.png\n[媒体链接不可分享]\n[原文链接不可分享]", live);
        // Expiry 100 at time 100 counts as expired, so no media line is kept, even though every
        // URL passes the predicate.
        String expired = FeedSharePayload.text(item("", 100), u -> u, u -> true, 100);
        assertEquals("[快讯] 官方助手\nbody\n[媒体已过期，未分享媒体链接]\n[原文链接不可分享]", expired);
    }

    @Test
    public void shareLinksMustBePlainHttpsWithoutCredentials() {
        // Surrounding spaces and the fragment are dropped and an explicit :443 is kept; http,
        // another port, user info or an access_token query give an empty string.
        assertEquals("https://a.example:443/p?q=1", FeedSharePayload.safeUrl(" https://a.example:443/p?q=1#top "));
        assertEquals("", FeedSharePayload.safeUrl("http://a.example/p"));
        assertEquals("", FeedSharePayload.safeUrl("https://a.example:8443/p"));
        assertEquals("", FeedSharePayload.safeUrl("https://me@a.example/p"));
        assertEquals("", FeedSharePayload.safeUrl("https://a.example/p?access_token=x"));
    }

    @Test
    public void aSaveJobProgressesForwardOnlyAndACancelWhileSavingBlocksTheCommit() {
        FeedSaveJob job = new FeedSaveJob();
        // Progress never goes backward and is capped: 60 stays 60 after 30, and 150 becomes 100.
        assertEquals(60, job.progress(60));
        assertEquals(60, job.progress(30));
        assertEquals(100, job.progress(150));
        assertTrue(job.beginSave());
        assertFalse(job.beginSave());
        // A failing check makes commit return false without running the sealing action and leaves
        // the job active.
        assertFalse(job.commit(() -> false, () -> { throw new AssertionError(); }));
        assertTrue(job.active());
        assertTrue(job.cancel());
        // Once cancelled during the save, even a passing check cannot commit; after fail, a
        // further cancel returns false.
        assertFalse(job.commit(() -> true, () -> { throw new AssertionError(); }));
        job.fail();
        assertFalse(job.cancel());
        FeedSaveJob done = new FeedSaveJob();
        done.beginSave();
        int[] sealed = {0};
        // A passing check runs the sealing action exactly once, and a committed job can no longer
        // be cancelled.
        assertTrue(done.commit(() -> true, () -> sealed[0]++));
        assertEquals(1, sealed[0]);
        assertFalse(done.cancel());
    }

    @Test
    public void momentMediaLimitsAtTheirBoundaries() {
        // Durations above 0 and up to 60_000 ms pass.
        assertFalse(SocialMediaPolicy.validDuration(0));
        assertTrue(SocialMediaPolicy.validDuration(60_000));
        assertFalse(SocialMediaPolicy.validDuration(60_001));
        // Up to nine images, or one video with no images.
        assertTrue(SocialMediaPolicy.validSelection(9, 0));
        assertFalse(SocialMediaPolicy.validSelection(10, 0));
        assertTrue(SocialMediaPolicy.validSelection(0, 1));
        assertFalse(SocialMediaPolicy.validSelection(1, 1));
        assertFalse(SocialMediaPolicy.validSelection(0, 2));
        assertTrue(SocialMediaPolicy.validOutput(1000, 99, 100, true, true));
        // At 100 against 100, output passes only when the last two flags are false; with them true
        // it must be below 100.
        assertFalse(SocialMediaPolicy.validOutput(1000, 100, 100, true, true));
        assertFalse(SocialMediaPolicy.validOutput(1000, 99, 100, true, false));
        assertTrue(SocialMediaPolicy.validOutput(1000, 100, 100, false, false));
        long max = SocialMediaPolicy.MAX_VIDEO_UPLOAD_BYTES;
        assertFalse(SocialMediaPolicy.validOutput(1000, max + 1, max + 1, false, false));
        // Labels round up to whole seconds with a 1 s floor: 0 shows 0:01, and 61_001 ms, just
        // over 61 s, shows 1:02.
        assertEquals("0:01", SocialMediaPolicy.durationLabel(0));
        assertEquals("1:02", SocialMediaPolicy.durationLabel(61_001));
        assertFalse(SocialMediaPolicy.canPublish(true, false, true, false));
        assertTrue(SocialMediaPolicy.canPublish(false, true, false, false));
    }

    @Test
    public void onlyPlainClientErrorsEndACreateAndExpiryIsByStatusOrTime() {
        // Client errors 400 to 499 end a create, except 408, 409 and 429; 500 and -1 do not.
        assertTrue(SocialMediaPolicy.definitiveCreateFailure(400));
        assertTrue(SocialMediaPolicy.definitiveCreateFailure(499));
        for (int code : new int[]{408, 409, 429, 500, -1}) assertFalse(SocialMediaPolicy.definitiveCreateFailure(code));
        // Expired by the "expired" status, or once the time reaches a non-zero expiry: 100 at 99
        // is live, 100 at 100 is expired, and expiry 0 never expires by time.
        assertTrue(SocialMediaPolicy.expired("expired", 0, 0));
        assertFalse(SocialMediaPolicy.expired("", 0, Long.MAX_VALUE));
        assertFalse(SocialMediaPolicy.expired("", 100, 99));
        assertTrue(SocialMediaPolicy.expired("", 100, 100));
    }

    private static <T> List<Object> outcomes(Observable<T> observable) {
        List<Object> heard = new ArrayList<>();
        // Trampoline schedulers run the subscription on the calling thread, so the list is
        // complete when request returns.
        SocialRequest.request(observable, Schedulers.trampoline(), Schedulers.trampoline(), new IRequestResultListener<T>() {
            @Override public void onSuccess(T result) { heard.add(result); }
            // Failures record only the code, so each list entry is either the result or a status
            // code.
            @Override public void onFail(int code, String msg) { heard.add(code); }
        });
        return heard;
    }

    /**
     * Builds a retrofit HttpException carrying the given status and JSON body.
     */
    private static HttpException http(int code, String body) {
        return new HttpException(Response.error(code, ResponseBody.create(body, MediaType.parse("application/json"))));
    }

    @Test
    public void aSocialRequestReportsExactlyOneOutcomeWithTheHttpStatus() {
        assertEquals(List.of("x"), outcomes(Observable.just("x")));
        // An observable that completes without a value, or fails with a non-HTTP error, is
        // reported as -1; an HTTP error reports its status.
        assertEquals(List.of(-1), outcomes(Observable.empty()));
        assertEquals(List.of(409), outcomes(Observable.error(http(409, "{\"msg\":\"busy\"}"))));
        // A banned account's 403 stops in the base observer, yet the caller still hears of it.
        assertEquals(List.of(403), outcomes(Observable.error(http(403, "{\"code\":\"ACCOUNT_BANNED\"}"))));
        assertEquals(List.of(-1), outcomes(Observable.error(new IllegalStateException("x"))));
    }

    @Test
    public void anIncomingCallIsRoutedToTheSenderOrTheGroupAndNamedByRemarkThenName() {
        // A single call routes to the sender's uid, a group call to the group id.
        assertEquals("alice", IncomingCallRoute.channelId(true, "alice", "g1"));
        assertEquals("g1", IncomingCallRoute.channelId(false, "alice", "g1"));
        // The name falls back from remark to name to uid, skipping null or empty values.
        assertEquals("Ally", IncomingCallRoute.displayName("Ally", "Alice", "alice"));
        assertEquals("Alice", IncomingCallRoute.displayName("", "Alice", "alice"));
        assertEquals("alice", IncomingCallRoute.displayName(null, "", "alice"));
    }
}
