/*
 * Pins three session rules: AccountStatusGate's decision on an account-check answer,
 * SessionInvalidationPolicy's comparison of a failed token with the current one, and
 * SessionBoundAuthorization, which runs an effect only while its session is unchanged. The fake
 * Session reads one-element arrays, so the test can change the generation and the authorization
 * between calls.
 */
package com.chat.base.config;

import static com.chat.base.config.AccountStatusGate.Decision.ALLOW;
import static com.chat.base.config.AccountStatusGate.Decision.LOGOUT;
import static com.chat.base.config.AccountStatusGate.Decision.RETRY;
import static com.chat.base.config.AccountStatusGate.Decision.STALE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/** The session rules the account check, the 401/403 handling and session-bound effects rest on. */
public class SessionRulesTest {

    /**
     * The first six arguments give a uid, token and generation twice. This helper fixes everything
     * but the second token, so a call with token t1 sees both triples equal and only the answer
     * fields decide.
     */
    private static AccountStatusGate.Decision decide(String token, boolean loggingOut, int http, String uid,
                                                     int status, boolean allowed, String code) {
        return AccountStatusGate.decide("u1", "t1", 3, "u1", token, 3, loggingOut, http, uid, status, allowed, code);
    }

    @Test
    public void accountStatusGate() {
        // A changed session or a logout in progress makes any answer stale, even a 401.
        assertEquals(STALE, decide("t2", false, 401, "u1", 1, true, null));
        assertEquals(STALE, decide("t1", true, 200, "u1", 1, true, null));
        // Same token but generation 4 instead of 3: a generation change alone makes even a 401
        // stale.
        assertEquals(STALE, AccountStatusGate.decide("u1", "t1", 3, "u1", "t1", 4, false, 401, "u1", 1, true, null));
        // 401 always, 403 only for a banned or destroyed account, ends the session.
        assertEquals(LOGOUT, decide("t1", false, 401, "", 0, false, null));
        assertEquals(LOGOUT, decide("t1", false, 403, "", 0, false, "ACCOUNT_DESTROYED"));
        // A 403 with any code other than a destroyed or banned account is retried, not logged out.
        assertEquals(RETRY, decide("t1", false, 403, "", 0, false, "RATE_LIMITED"));
        // A 200 whose uid differs from the checked u1 is retried rather than trusted.
        assertEquals(RETRY, decide("t1", false, 200, "u2", 1, true, null));
        // On the right uid, status 2 logs out and status 1 with allowed false is retried. Only
        // status 1, allowed, and the same uid gives ALLOW.
        assertEquals(LOGOUT, decide("t1", false, 200, "u1", 2, true, null));
        assertEquals(RETRY, decide("t1", false, 200, "u1", 1, false, null));
        assertEquals(ALLOW, decide("t1", false, 200, "u1", 1, true, null));
    }

    @Test
    public void sessionInvalidationComparesTheFailedToken() {
        assertEquals(SessionInvalidationPolicy.Decision.CURRENT_SESSION, SessionInvalidationPolicy.classify("a", "a"));
        assertEquals(SessionInvalidationPolicy.Decision.STALE_SESSION, SessionInvalidationPolicy.classify("a", "b"));
        // An empty failed token yields UNKNOWN rather than either session decision, and a null
        // current token never matches.
        assertEquals(SessionInvalidationPolicy.Decision.UNKNOWN, SessionInvalidationPolicy.classify("", "b"));
        assertFalse(SessionInvalidationPolicy.matchesCurrentSession("a", null));
    }

    @Test
    public void sessionBoundEffectRunsOnlyInItsSessionAndCancelsForGood() {
        // One-element arrays let the anonymous Session return values the test changes after
        // construction.
        long[] generation = {1};
        boolean[] authorized = {true};
        SessionBoundAuthorization bound = new SessionBoundAuthorization(new SessionBoundAuthorization.Session() {
            public String uid() { return "u1"; }
            public String token() { return "t1"; }
            public long generation() { return generation[0]; }
            public boolean canAuthorize() { return authorized[0]; }
        });
        AtomicInteger runs = new AtomicInteger();
        AtomicInteger abandoned = new AtomicInteger();
        bound.onAbandon(abandoned::incrementAndGet);
        assertTrue(bound.runIfCurrent(runs::incrementAndGet));
        generation[0] = 2;
        assertFalse(bound.runIfCurrent(runs::incrementAndGet));
        // Restoring generation 1 does not revive the effect: runIfCurrent still refuses, so the
        // run count stays at the first successful run.
        generation[0] = 1;
        assertFalse(bound.runIfCurrent(runs::incrementAndGet));
        bound.cancel();
        // After the generation change and cancel, exactly one run and one abandon notification are
        // expected.
        assertEquals(1, runs.get());
        assertEquals(1, abandoned.get());
    }
}
