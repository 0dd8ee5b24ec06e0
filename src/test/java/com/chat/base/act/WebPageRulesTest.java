/*
 * Plain unit checks of three policy classes used by the web container. They cover when the
 * business state shell applies; how orientation requests are gated by trust, mode, ids and a
 * rising request-id floor; and which drama pages are cached or reloaded.
 */
package com.chat.base.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The web container's page rules: state shell, orientation requests, cache and reload policy. */
public class WebPageRulesTest {
    @Test
    public void theStateShellNeedsBothFlagsAndAFailedAuthorizationShowsConnectionFailed() {
        // Either flag being false is enough for shouldHandle to refuse.
        assertFalse(BusinessPageStateMachine.shouldHandle(true, false));
        assertFalse(BusinessPageStateMachine.shouldHandle(false, true));
        assertEquals(BusinessPageStateMachine.State.CONNECTION_FAILED, new BusinessPageStateMachine().authorizationFailed());
    }

    @Test
    public void orientationRequestsReportTheFirstFailureAndOnlyAcceptedIdsRaiseTheFloor() {
        ShortDramaOrientationGate gate = new ShortDramaOrientationGate();
        // An untrusted page is reported before the bad mode and empty ids are looked at.
        assertEquals("untrusted_page", gate.evaluate(true, false, "sideways", 0, "", "").reason);
        assertEquals("invalid_mode", gate.evaluate(true, true, "sideways", 9, "1", "1").reason);
        // A blank id is invalid_request even though the mode is valid.
        assertEquals("invalid_request", gate.evaluate(true, true, "landscape", 5, " ", "1").reason);
        assertTrue(gate.evaluate(true, true, "landscape", 5, "1", "1").ok);
        // Id 5 was accepted just above, so another request with 5 is stale whatever its mode,
        // while 6 passes and becomes the new floor.
        assertEquals("stale_request", gate.evaluate(true, true, "portrait", 5, "1", "1").reason);
        assertTrue(gate.evaluate(true, true, "portrait", 6, "1", "1").ok);
        gate.reset();
        // reset clears the floor, so id 1 is accepted again.
        assertTrue(gate.evaluate(true, true, "portrait", 1, "1", "1").ok);
    }

    @Test
    public void onlyAStandaloneDramaPageIsCachedAndResumeNeverReloads() {
        assertEquals(ShortDramaWebViewPolicy.CachePolicy.NO_CACHE, ShortDramaWebViewPolicy.cachePolicy(false));
        assertEquals(ShortDramaWebViewPolicy.CachePolicy.NORMAL, ShortDramaWebViewPolicy.cachePolicy(true));
        assertFalse(ShortDramaWebViewPolicy.shouldReload(ShortDramaWebViewPolicy.ReloadTrigger.RESUME));
        assertTrue(ShortDramaWebViewPolicy.shouldReload(ShortDramaWebViewPolicy.ReloadTrigger.ERROR_RETRY));
    }
}
