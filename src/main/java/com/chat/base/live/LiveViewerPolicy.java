/*
 * Holds the playback state for one viewer at a time. begin assigns a viewer id and returns a
 * generation that later calls pass back; stop and the next begin bump it, so current rejects
 * callbacks from an earlier session. Grants arrive through a single-flight refresh, beginRefresh
 * followed by authorize or refreshFailed, which moves the authorization deadline. authorize also
 * reports when a player must be created, and rendered moves PREPARING to PLAYING. frame and
 * playerFailed limit player recreation to two retries, which reset only after sustained healthy
 * playback.
 */
package com.chat.base.live;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/** Viewer playback state: grant refresh, player retries and render health. */
public final class LiveViewerPolicy {
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Holds every viewer id ever begun, and stop never removes one. Each id can therefore begin
     * only once, and once 512 ids are stored no further begin succeeds.
     */
    private final Set<String> used = new HashSet<>();
    private String viewer;
    private long generation;
    private long deadline;
    private long started;
    private long stableSince = -1L;
    private long lastFrame = -1L;
    private long lastPts = -1L;
    private long authorizedAt = -1L;
    private int retries;
    private String state = "IDLE";
    private String cachedUrl;
    private boolean inFlight;
    private boolean needsPlayer;

    public static boolean validId(String value) { return value != null && value.matches(UUID); }

    /**
     * The grant must name this session, carry an artc:// stream for the player, an empty or
     * https (debug: local http) HLS address, and expire strictly in the future, at most 180,000
     * ms ahead, as LiveSessionPolicy.validGrant asks of publisher grants.
     */
    public static boolean validGrant(String session, String returned, String rtsp, String hls,
                                     long expires, long now, boolean debug) {
        // Example: an expiry of now + 180,000 passes, while now + 180,001 or now fails.
        if (!validId(session) || !session.equals(returned) || expires <= now || expires - now > 180_000L
                || rtsp == null || hls == null) return false;
        try {
            URI stream = new URI(rtsp);
            return "artc".equalsIgnoreCase(stream.getScheme()) && stream.getHost() != null && stream.getUserInfo() == null
                    && (hls.isEmpty() || LiveSessionPolicy.origin(hls, debug) != null);
        } catch (Exception ignored) { return false; }
    }

    public static String endpoint(String page, String origin, String session, String token) {
        // The token must be exactly 43 characters drawn from A-Z, a-z, 0-9, _ and -.
        if (!validId(session) || token == null || !token.matches("[A-Za-z0-9_-]{43}")) return null;
        try {
            URI parsed = new URI(origin);
            if (!"https".equals(parsed.getScheme()) || parsed.getRawQuery() != null || parsed.getRawFragment() != null
                    || !parsed.getRawPath().isEmpty()) return null;
            String canonical = LiveSessionPolicy.origin(origin, false);
            return canonical != null && LiveSessionPolicy.sameOrigin(page, canonical, false)
                    ? canonical + "/api/sessions/" + session + "/playback" : null;
        } catch (Exception ignored) { return null; }
    }

    public long begin(String value, String session, long now) {
        // The id checks run before the busy check, and a rejected call records nothing in used.
        if (!validId(value) || !validId(session) || used.contains(value) || used.size() >= 512)
            throw new IllegalArgumentException("INVALID_VIEWER");
        if (viewer != null) throw new IllegalStateException("LIVE_BUSY");
        used.add(value);
        viewer = value;
        started = now;
        deadline = now + 10_000L;
        state = "AUTHORIZING";
        cachedUrl = null;
        inFlight = false;
        needsPlayer = true;
        retries = 0;
        clearRender();
        authorizedAt = -1L;
        return ++generation;
    }

    public boolean current(long expected) { return viewer != null && generation == expected; }
    public boolean matches(String value) { return viewer != null && viewer.equals(value); }

    public boolean beginRefresh() {
        if (viewer == null || inFlight) return false;
        inFlight = true;
        return true;
    }

    public boolean authorize(long expected, String url, long expires, long wall, long monotonic) {
        // The previous deadline must still be open and a refresh must be in flight; a grant that
        // has already expired by wall clock is refused.
        if (!current(expected) || expired(monotonic) || expires <= wall || !inFlight) return false;
        inFlight = false;
        cachedUrl = url;
        // Example: a grant 6,000 ms from expiry sets the deadline 6,000 ms ahead, while one 60,000
        // ms away is capped at 10,000.
        deadline = monotonic + Math.min(10_000L, expires - wall);
        authorizedAt = monotonic;
        resetHealthyFailures(monotonic);
        // Returns true only once for each player that is needed, and enters PREPARING at that
        // point.
        boolean create = needsPlayer;
        needsPlayer = false;
        if (create) state = "PREPARING";
        return create;
    }

    public void refreshFailed(long expected) { if (current(expected)) inFlight = false; }
    public boolean expired(long now) { return viewer != null && now >= deadline; }
    public long remaining(long now) { return Math.max(0L, deadline - now); }
    public long refreshDelay(long now, boolean failed) {
        // Example: 2,000 ms left gives min(3,000, 1,750) = 1,750, and 100 ms left gives 0.
        return Math.max(0L, Math.min(failed ? 250L : 3_000L, remaining(now) - 250L));
    }
    /**
     * Example: 1,000 ms left gives 800. A result of 0 means no time remains for a request.
     */
    public int requestBudget(long now) { return (int) Math.max(0L, Math.min(4_000L, remaining(now) - 200L)); }

    private void clearRender() { lastPts = lastFrame = stableSince = -1L; }
    public void frame(long expected, long pts, long now) {
        if (!current(expected) || expired(now) || !"PLAYING".equals(state)) return;
        // The stable run restarts on the first frame, on a negative or non-increasing pts, on a
        // backward clock, or on a gap of 1,000 ms or more. Frames at 0, 500 and 1,600 restart it
        // at 1,600.
        if (pts < 0 || lastFrame < 0 || now < lastFrame || now - lastFrame >= 1_000L || pts <= lastPts)
            stableSince = now;
        lastFrame = now;
        lastPts = pts;
        resetHealthyFailures(now);
    }

    private void resetHealthyFailures(long now) {
        // Retries reset only after 10,000 ms of unbroken frames, with the last frame within 1,000
        // ms and an authorization granted after the run began.
        if (stableSince < 0 || lastFrame < 0 || now - lastFrame >= 1_000L
                || now - stableSince < 10_000L || authorizedAt <= stableSince) return;
        retries = 0;
    }

    public boolean playerFailed(long expected) {
        // Allows at most two recreations until a reset, and refuses while a player is already
        // pending.
        if (!current(expected) || needsPlayer || retries >= 2) return false;
        retries++;
        cachedUrl = null;
        needsPlayer = true;
        state = "RECONNECTING";
        clearRender();
        return true;
    }

    public boolean rendered(long expected) {
        if (!current(expected) || !"PREPARING".equals(state)) return false;
        state = "PLAYING";
        return true;
    }

    public boolean stop(String value) {
        if (!matches(value)) return false;
        stop();
        return true;
    }

    public void stop() {
        viewer = null;
        cachedUrl = null;
        inFlight = false;
        needsPlayer = false;
        // Bumping generation makes outstanding callbacks stale. used, deadline and retries are
        // left unchanged.
        ++generation;
        state = "STOPPED";
        clearRender();
        authorizedAt = -1L;
    }

    public String state() { return state; }
    public String url() { return cachedUrl; }
    public long elapsed(long now) { return Math.max(0L, now - started); }
}
