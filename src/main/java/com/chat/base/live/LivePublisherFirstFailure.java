/*
 * Writes a bounded diagnostic trail for one publisher session to a caller-supplied sink. Each row
 * is a set of space-separated key=value pairs stamped with milliseconds since construction, a
 * per-instance owner id and v=1. sample keeps a once-per-second ring of context snapshots and
 * emits periodic SUMMARY rows. critical turns that ring into PRECURSOR rows plus one CRITICAL row
 * for each of up to four distinct faults. http, auth, state and view each emit single rows against
 * shared quotas. Every entry point is synchronized and calls permit first, which ends the session
 * for good after twenty minutes or after stop.
 */
package com.chat.base.live;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class LivePublisherFirstFailure {
    /**
     * Session lifetime of twenty minutes; reaching it emits one BUDGET row with reason
     * QUOTA_LIFETIME and ends the session.
     */
    static final long OWNER_MS = 20L * 60L * 1000L;
    private static final int PRECURSORS = 30, EPISODES = 4,
            QUOTA_LIFETIME = 1, QUOTA_EVENT = 2, QUOTA_CRITICAL = 3;
    /**
     * Field names for the context arrays passed to sample, critical and state, in array order;
     * those arrays must match this length exactly, and the first six names also label the
     * six-entry tuples used by http, auth and view.
     */
    static final String[] CONTEXT = ("gen media op source epoch health foreground trusted engine joined interrupted resume"
            + " mic_intent cam_intent mic_capture cam_capture placeholder connection video_state proof_bits video_age audio_age"
            + " capture_fps encode_fps send_fps audio_bitrate audio_packets video_bytes preview_bound queue_age refresh_count"
            + " observe_count audio_stats_age video_stats_age view_attached view_available view_window view_visibility"
            + " view_width view_height device_type").split(" ");
    /**
     * Process-wide counter, so each instance gets a distinct owner id starting at 1 that separates
     * interleaved sessions in the sink.
     */
    private static final AtomicLong OWNERS = new AtomicLong();
    private final long owner = OWNERS.incrementAndGet();
    private final LongSupplier clock;
    private final Consumer<String> sink;
    private final long started;
    /**
     * ring is a circular buffer of timestamped snapshots; cursor is the next slot to overwrite and
     * count saturates at PRECURSORS. faults holds the dedupe key of each recorded episode.
     */
    private final long[][] ring = new long[PRECURSORS][], faults = new long[EPISODES][];
    /**
     * Time of the last successful HTTP row for each route and stage bucket; -1 means none yet.
     */
    private final long[] successfulHttp = new long[12];
    private int cursor, count, successRows, failureRows, episodes;
    private long lastSample = -1L, lastSummary = -1L, lastCritical = -1L;
    private boolean ownerBudget, eventBudget, criticalBudget, ended;

    LivePublisherFirstFailure(LongSupplier monotonicClock, Consumer<String> writer) {
        clock = monotonicClock;
        sink = writer;
        started = clock.getAsLong();
        Arrays.fill(successfulHttp, -1L);
    }

    synchronized boolean active() {
        return permit();
    }

    private boolean permit() {
        if (ended) return false;
        long elapsed = clock.getAsLong() - started;
        // A clock reading earlier than construction refuses the call but does not end the session.
        if (elapsed < 0L) return false;
        if (elapsed >= OWNER_MS) {
            if (!ownerBudget) {
                ownerBudget = true;
                emit("event=BUDGET t=" + elapsed + " reason=" + QUOTA_LIFETIME
                        + " rows=" + (successRows + failureRows) + " episodes=" + episodes);
            }
            ended = true;
            Arrays.fill(ring, null);
            return false;
        }
        return true;
    }

    synchronized void sample(long[] context) {
        if (!permit() || context == null || context.length != CONTEXT.length) return;
        long t = clock.getAsLong() - started;
        // Snapshots closer than one second to the previous one are dropped, and so never reach the
        // ring or a SUMMARY row.
        if (lastSample >= 0L && t - lastSample < 1000L) return;
        lastSample = t;
        long[] entry = new long[context.length + 1];
        entry[0] = t;
        System.arraycopy(context, 0, entry, 1, context.length);
        ring[cursor] = entry;
        cursor = (cursor + 1) % PRECURSORS;
        count = Math.min(PRECURSORS, count + 1);
        if (lastSummary < 0L || t - lastSummary >= 5000L) {
            lastSummary = t;
            context("SUMMARY", t, 0, 0, 0, context);
        }
    }

    synchronized void critical(int domain, int code, long[] current) {
        if (!permit() || current == null || current.length != CONTEXT.length) return;
        for (int i = 0; i < episodes; i++) {
            long[] key = faults[i];
            // The dedupe key is domain, code and the media, op and source fields of current; an
            // identical fault is ignored for the rest of the session, not just for 30 s.
            if (key[0] == domain && key[1] == code && key[2] == current[1]
                    && key[3] == current[2] && key[4] == current[3]) return;
        }
        long faultAt = clock.getAsLong() - started;
        // This check runs before the episode cap, so a new fault within 30 s of the last recorded
        // one is dropped without a BUDGET row.
        if (lastCritical >= 0L && faultAt - lastCritical < 30_000L) return;
        if (episodes >= EPISODES) {
            if (!criticalBudget) {
                criticalBudget = true;
                emit("event=BUDGET t=" + (clock.getAsLong() - started) + " reason=" + QUOTA_CRITICAL
                        + " rows=" + (successRows + failureRows) + " episodes=" + episodes);
            }
            return;
        }
        lastCritical = faultAt;
        int episode = ++episodes;
        faults[episode - 1] = new long[] {domain, code, current[1], current[2], current[3]};
        for (int i = 0; i < count; i++) {
            // Walks the ring oldest first; for example, with count 30 and cursor 2 it starts at
            // slot (2-30+0+30)%30 = 2.
            long[] entry = ring[(cursor - count + i + PRECURSORS) % PRECURSORS];
            if (faultAt - entry[0] <= 30_000L)
                context("PRECURSOR", entry[0], episode, i, domain, Arrays.copyOfRange(entry, 1, entry.length));
        }
        // The CRITICAL row stores the fault code in the index field; PRECURSOR rows use index for
        // their position in the ring walk.
        context("CRITICAL", faultAt, episode, code, domain, current);
    }

    synchronized void http(int route, int stage, int status, int failureType, long queueAge,
                           long[] request, long[] current) {
        if (!permit() || route < 1 || route > 3 || stage < 1 || stage > 3
                || request == null || current == null || request.length != 6 || current.length != 6) return;
        long t = clock.getAsLong() - started;
        // A nonzero failureType or a status of 400 or more counts as a failure.
        boolean failure = failureType != 0 || status >= 400;
        // Maps routes and stages 1 to 3 onto buckets 1 to 9; for example, route 2 and stage 3 give
        // 6.
        int bucket = route * 3 + stage - 3;
        if (!failure) {
            // Successes are limited to one row per bucket every 15 s, while failures skip this
            // limit. The timestamp is stored even if eventPermit then refuses the row.
            if (successfulHttp[bucket] >= 0L && t - successfulHttp[bucket] < 15_000L) return;
            successfulHttp[bucket] = t;
        }
        if (!eventPermit(failure)) return;
        StringBuilder row = new StringBuilder("event=HTTP t=").append(t).append(" route=").append(route)
                .append(" stage=").append(stage).append(" status=").append(status)
                .append(" reason=").append(failureType).append(" queue_age=").append(safe(queueAge));
        String[] names = {"gen", "media", "op", "source", "epoch", "health"};
        for (int i = 0; i < 6; i++) row.append(" request_").append(names[i]).append('=').append(safe(request[i]));
        for (int i = 0; i < 6; i++) row.append(" current_").append(names[i]).append('=').append(safe(current[i]));
        emit(row.toString());
    }

    synchronized void auth(int stage, int reason, long age, long retryCount, long[] current) {
        if (!permit() || current == null || current.length != 6 || !eventPermit(reason != 0)) return;
        StringBuilder row = new StringBuilder("event=AUTH t=").append(clock.getAsLong() - started)
                .append(" stage=").append(stage).append(" result=").append(reason)
                .append(" remaining=").append(safe(age)).append(" count=").append(safe(retryCount));
        tuple(row, current);
        emit(row.toString());
    }

    synchronized void state(int reason, long[] context) {
        if (!permit() || context == null || context.length != CONTEXT.length || !eventPermit(false)) return;
        context("STATE", clock.getAsLong() - started, 0, reason, 0, context);
    }

    synchronized void view(int bind, int preview, int attached, int available,
                           int window, int visibility, int width, int height,
                           int left, int top, long[] context) {
        // The row counts as a failure when bind or preview is neither 0 nor Integer.MIN_VALUE.
        if (!permit() || context == null || context.length != 6
                || !eventPermit(bind != 0 && bind != Integer.MIN_VALUE
                || preview != 0 && preview != Integer.MIN_VALUE)) return;
        StringBuilder row = new StringBuilder("event=VIEW t=").append(clock.getAsLong() - started)
                .append(" bind=").append(bind)
                .append(" preview=").append(preview)
                .append(" attached=").append(attached).append(" available=").append(available)
                .append(" window=").append(window).append(" visibility=").append(visibility)
                .append(" width=").append(width).append(" height=").append(height)
                .append(" left=").append(left)
                .append(" top=").append(top);
        tuple(row, context);
        emit(row.toString());
    }

    synchronized void stop(int reason) {
        if (!permit()) return;
        // END is written only while permit still passes; afterwards the ring is released and every
        // later call returns at once.
        emit("event=END t=" + (clock.getAsLong() - started) + " reason=" + reason
                + " rows=" + (successRows + failureRows) + " episodes=" + episodes);
        ended = true;
        Arrays.fill(ring, null);
    }

    private boolean eventPermit(boolean failure) {
        // Allows at most 128 failure rows and 384 success rows. One shared flag means only the
        // first quota to run out writes a BUDGET row. SUMMARY, PRECURSOR and CRITICAL rows bypass
        // this quota, so the rows= total counts only the rows admitted here.
        if (failure ? failureRows >= 128 : successRows >= 384) {
            if (!eventBudget) {
                eventBudget = true;
                emit("event=BUDGET t=" + (clock.getAsLong() - started) + " reason=" + QUOTA_EVENT
                        + " rows=" + (successRows + failureRows) + " episodes=" + episodes);
            }
            return false;
        }
        if (failure) failureRows++;
        else successRows++;
        return true;
    }

    private void context(String event, long t, int episode, int index, int domain, long[] context) {
        StringBuilder row = new StringBuilder("event=").append(event).append(" t=").append(t)
                .append(" episode=").append(episode).append(" index=").append(index)
                .append(" domain=").append(domain);
        for (int i = 0; i < CONTEXT.length; i++)
            row.append(' ').append(CONTEXT[i]).append('=').append(safe(context[i]));
        emit(row.toString());
    }

    private static void tuple(StringBuilder row, long[] current) {
        String[] names = {"gen", "media", "op", "source", "epoch", "health"};
        for (int i = 0; i < 6; i++) row.append(' ').append(names[i]).append('=').append(safe(current[i]));
    }

    private static long safe(long value) {
        // Values below -1 or above 2^52 are logged as -1; for example, -7 becomes -1 while -1 and
        // 0 pass through.
        return value < -1L || value > 4_503_599_627_370_496L ? -1L : value;
    }

    private void emit(String row) {
        // Any Throwable from the sink is swallowed, so a failing writer cannot disturb the caller
        // or leave the session state half updated.
        try {
            sink.accept(row + " owner=" + owner + " v=1");
        } catch (Throwable ignored) {
        }
    }
}
