/*
 * Unit checks of small rule classes behind the social features: archive paging state, the archive
 * scope, per-channel extra sync, feed media URLs, call notification ids and URL query parsing.
 * Each test drives one class directly with fixed inputs and asserts its exact returns.
 */
package com.chat.uikit.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chat.base.config.WKApiConfig;
import com.chat.uikit.feed.FeedMediaPolicy;
import com.chat.uikit.utils.CallNotificationIdentity;
import com.chat.uikit.utils.UrlUtil;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the social jobs rest on. */
@RunWith(AppTestRunner.class)
public class SocialRulesTest {
    @Test
    public void archivePagingKeepsOneRequestAndStopsOnARepeatedCursor() {
        ArchivePagingState state = new ArchivePagingState();
        ArchivePagingState.Request first = state.begin("me", "peer", (byte) 1, 1);
        // A second begin for the same chat and session gets null while the first request is still
        // open, so only one page is in flight at a time.
        assertNull(state.begin("me", "peer", (byte) 1, 1));
        assertEquals(-1, state.nextDisplayOrder(first));
        // Completing with a new cursor returns true, and the next begin pages from it; completing
        // again with the same cursor "m10" returns false, which ends paging instead of looping on
        // one page.
        assertTrue(state.complete(first, "m10", true));
        ArchivePagingState.Request second = state.begin("me", "peer", (byte) 1, 1);
        assertEquals("m10", second.before);
        assertFalse(state.complete(second, "m10", true));
        // Another session starts over, and a stale reply is no longer current.
        ArchivePagingState.Request fresh = state.begin("me", "peer", (byte) 1, 2);
        assertEquals("", fresh.before);
        assertFalse(state.current(second, "me", "peer", (byte) 1, 2));
    }

    @Test
    public void archiveRecoveryIsScopedToItsOnePair() {
        assertFalse(ArchiveRecoveryScope.allows("me", "peer", (byte) 1));
        assertTrue(ArchiveRecoveryScope.allows("0204597e8e384fca930ec0219d8fc2df", "10b4b7a8bbb2442e48878abca3e562ff", (byte) 1));
    }

    @Test
    public void extraSyncRunsOnePerChannelAndGivesUpAfterTwoRetries() {
        ExtraSyncCoordinator sync = new ExtraSyncCoordinator();
        ExtraSyncCoordinator.Run run = sync.begin("c", 1);
        assertTrue(sync.startPage("c", run));
        assertNull(sync.begin("c", 1));
        // The begin that arrived mid-page forces one more page even though this one was short.
        assertTrue(sync.next("c", run, 3, 20, 5, 5));
        assertTrue(sync.startPage("c", run));
        assertFalse(sync.next("c", run, 3, 20, 5, 5));
        ExtraSyncCoordinator.Run again = sync.begin("c", 1);
        assertNotNull(again);
        // Retries count up 1, then 2, and the third returns 0, after which the run is no longer
        // active.
        assertEquals(1, sync.retry("c", again));
        assertEquals(2, sync.retry("c", again));
        assertEquals(0, sync.retry("c", again));
        assertFalse(sync.active("c", again));
    }

    @Test
    public void feedMediaIsAllowedOnlyFromTheApiPreviewPath() {
        // The origin is baseUrl cut before "/v1/"; only its preview path passes, and a query other
        // than v=..., another path, another host or a fragment is refused.
        String origin = WKApiConfig.baseUrl.substring(0, WKApiConfig.baseUrl.indexOf("/v1/"));
        assertTrue(FeedMediaPolicy.allowed(origin + "/v1/file/preview/a.png?v=2"));
        assertFalse(FeedMediaPolicy.allowed(origin + "/v1/file/preview/a.png?token=x"));
        assertFalse(FeedMediaPolicy.allowed(origin + "/v1/user/a.png"));
        assertFalse(FeedMediaPolicy.allowed("https://elsewhere.example/v1/file/preview/a.png"));
        assertFalse(FeedMediaPolicy.allowed(origin + "/v1/file/preview/a.png#x"));
    }

    @Test
    public void callNotificationIdentityIsStablePerRoom() {
        assertEquals(CallNotificationIdentity.id("r1"), CallNotificationIdentity.id("r1"));
        // The same room id gives the same id on every call, inside 0x20000000 to 0x2FFFFFFF; the
        // tag ends in 64 lowercase hex characters.
        assertTrue(CallNotificationIdentity.id("r1") >= 0x20000000 && CallNotificationIdentity.id("r1") <= 0x2FFFFFFF);
        assertTrue(CallNotificationIdentity.tag("r1").matches("rongyan-call-[0-9a-f]{64}"));
    }

    @Test
    public void urlParamsKeepAValueHoldingAnEqualsSign() {
        // A value holding "=" signs, as "a/b==", must come back whole, and the pair after it must
        // still parse.
        assertEquals("a/b==", UrlUtil.getGetUrlParams("http://h/u?path=a/b==&type=discover").get("path"));
        assertEquals("discover", UrlUtil.getGetUrlParams("http://h/u?path=a/b==&type=discover").get("type"));
    }
}
