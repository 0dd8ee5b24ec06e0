/*
 * Tests PlayerSession, PlayerPool and SurfaceLayout without a real player. The backend is a
 * dynamic proxy that records the name of each method called on it and returns false for boolean
 * methods and null for all others. Counting those names shows how often a session really forwards
 * prepare, release or setTransitionId, apart from what it returns to its caller.
 */
package com.chat.base.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The native player's pool, sessions and surface layout, over a backend that records what it is told. */
public class PlayerRulesTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Each test gets its own calls list, because JUnit creates a new instance for every test
     * method, so counts never leak between tests.
     */
    private final AliyunPlayerAdapter.BackendFactory backend = () -> (AliyunPlayerAdapter.Backend) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{AliyunPlayerAdapter.Backend.class}, (proxy, method, args) -> {
                calls.add(method.getName());
                // Only boolean returns get a value; every other return type gets null.
                return method.getReturnType() == boolean.class ? false : null;
            });
    /**
     * The source's last value, 1000, is the point where sourceExpired turns true in the session
     * test.
     */
    private static final ShortDramaPlayerBridge.Media MEDIA = new ShortDramaPlayerBridge.Media("e1", "d1", "v1", "r1", "hd", "url",
            new ShortDramaPlayerBridge.Source("url", "https://cdn.example/v.m3u8", "m3u8", null, null, null, 1000L), true);
    private static final ShortDramaPlayerBridge.PlaybackIntent PLAY = new ShortDramaPlayerBridge.PlaybackIntent(true, false, 1.0, 0L, false);

    /**
     * Only the media and the generation vary; the page and the e1 id stay fixed.
     */
    private static PlayerSession.Token token(String media, long generation) {
        return new PlayerSession.Token("page", media, generation, "e1");
    }

    private long count(String call) {
        return calls.stream().filter(call::equals).count();
    }

    @Test
    public void aSessionPreparesOnceNeverGoesBackInTransitionsAndReleasesOnce() {
        PlayerSession session = new PlayerSession(token("m", 1), new AliyunPlayerAdapter(backend));
        // Before prepare, the source counts as expired even at time 0.
        assertTrue(session.sourceExpired(0));
        // Repeating id 5 returns true without a second backend call, and the lower id 4 is
        // refused, so only one setTransitionId reaches the backend.
        assertTrue(session.setTransitionId(5));
        assertTrue(session.setTransitionId(5));
        assertFalse(session.setTransitionId(4));
        assertEquals(1, count("setTransitionId"));
        // A second prepare with the same media still returns true but is not forwarded.
        assertTrue(session.prepare(MEDIA, PLAY));
        assertTrue(session.prepare(MEDIA, PLAY));
        assertEquals(1, count("prepare"));
        assertFalse(session.sourceExpired(999));
        assertTrue(session.sourceExpired(1000));
        // release returns true only the first time; after that, both release and activate return
        // false, and the backend saw a single release.
        assertTrue(session.release());
        assertFalse(session.release());
        assertFalse(session.activate(PLAY, "lease"));
        assertEquals(1, count("release"));
    }

    @Test
    public void tokensMatchOnAllFourFieldsAndNeedAPositiveGeneration() {
        // A generation of 0 or a blank last field makes a token invalid, and sameMedia also needs
        // equal generations.
        assertFalse(token("m", 0).isValid());
        assertFalse(new PlayerSession.Token("page", "m", 1, " ").isValid());
        assertFalse(token("m", 1).sameMedia(token("m", 2)));
        assertTrue(token("m", 1).sameMedia(token("m", 1)));
    }

    @Test
    public void aReleasedOrOlderGenerationIsNeverPreparedAgain() {
        PlayerPool pool = new PlayerPool(backend);
        assertTrue(pool.prepare(token("m", 2), MEDIA, PLAY));
        // Once generation 2 is released, neither it nor the older generation 1 can be prepared
        // again, but generation 3 can.
        assertTrue(pool.release(token("m", 2)));
        assertFalse(pool.prepare(token("m", 2), MEDIA, PLAY));
        assertFalse(pool.prepare(token("m", 1), MEDIA, PLAY));
        assertTrue(pool.prepare(token("m", 3), MEDIA, PLAY));
    }

    @Test
    public void aThirdMediaEvictsARecordThatIsNotPendingAndANewerGenerationReusesItsSlot() {
        PlayerPool pool = new PlayerPool(backend);
        assertTrue(pool.prepare(token("a", 1), MEDIA, PLAY));
        assertTrue(pool.prepare(token("b", 1), MEDIA, PLAY));
        // a is activated before the third media arrives; preparing c evicts b and keeps a.
        assertTrue(pool.activate(token("a", 1), PLAY, "lease"));
        assertTrue(pool.prepare(token("c", 1), MEDIA, PLAY));
        assertTrue(pool.contains(token("a", 1)));
        assertFalse(pool.contains(token("b", 1)));
        // c at generation 2 takes the place of c at generation 1 instead of evicting a.
        assertTrue(pool.prepare(token("c", 2), MEDIA, PLAY));
        assertTrue(pool.contains(token("a", 1)));
        assertFalse(pool.contains(token("c", 1)));
    }

    @Test
    public void aLayoutStaysWithinItsCssWidthPlusOneAndThreeDistinctFrames() {
        List<SurfaceLayout.Frame> one = List.of(new SurfaceLayout.Frame("e1", 0, 0));
        // A fifth argument of 391 against 390 in the second passes; a fractional third, a zero
        // first or 20001 as the fourth each fail.
        assertTrue(new SurfaceLayout(1, 390, 0, 0, 391, 700, one).isValid());
        assertFalse(new SurfaceLayout(1, 390, 0.5, 0, 391, 700, one).isValid());
        assertFalse(new SurfaceLayout(0, 390, 0, 0, 390, 700, one).isValid());
        assertFalse(new SurfaceLayout(1, 390, 0, 20001, 390, 700, one).isValid());
        // Two frames sharing the id e1 fail, and so do four frames.
        assertFalse(new SurfaceLayout(1, 390, 0, 0, 390, 700, List.of(one.get(0), new SurfaceLayout.Frame("e1", 0, 700))).isValid());
        SurfaceLayout.Frame f = one.get(0);
        assertFalse(new SurfaceLayout(1, 390, 0, 0, 390, 700, List.of(f, new SurfaceLayout.Frame("e2", 0, 0),
                new SurfaceLayout.Frame("e3", 0, 0), new SurfaceLayout.Frame("e4", 0, 0))).isValid());
        // With 400 in the second and fifth places, a frame offset by -399 still overlaps, while
        // one offset by -400 does not.
        SurfaceLayout wide = new SurfaceLayout(1, 400, 0, 0, 400, 700, one);
        assertTrue(wide.intersects(new SurfaceLayout.Frame("e2", -399, 0)));
        assertFalse(wide.intersects(new SurfaceLayout.Frame("e2", -400, 0)));
    }
}
