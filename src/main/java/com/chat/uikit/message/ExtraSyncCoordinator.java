/*
 * Serializes sync work per channel. begin either opens a Run for a new generation or, when one for
 * the same generation is running, marks it dirty so that it takes another page. The caller loops
 * through startPage, then next on success or retry on failure, until one returns false or 0. Runs
 * are compared by identity, so a run replaced by a newer generation stops at its next check. Each
 * run stops after 20 pages, and each page allows two retries.
 */
package com.chat.uikit.message;

import java.util.HashMap;
import java.util.Map;

final class ExtraSyncCoordinator {
    static final int MAX_PAGES = 20;
    static final int MAX_RETRIES = 2;

    static final class Run {
        final long generation;
        boolean dirty;
        int pages;
        int retries;
        Run(long generation) { this.generation = generation; }
    }

    private final Map<String, Run> runs = new HashMap<>();

    synchronized Run begin(String channelId, long generation) {
        Run run = runs.get(channelId);
        // The same generation is already running, so null tells the caller not to start a second
        // loop.
        if (run != null && run.generation == generation) {
            run.dirty = true;
            return null;
        }
        run = new Run(generation);
        runs.put(channelId, run);
        return run;
    }

    synchronized boolean active(String channelId, Run run) {
        return runs.get(channelId) == run;
    }

    synchronized boolean startPage(String channelId, Run run) {
        if (!active(channelId, run) || run.pages >= MAX_PAGES) {
            finish(channelId, run);
            return false;
        }
        run.dirty = false;
        run.pages++;
        return true;
    }

    synchronized boolean next(String channelId, Run run, int returned, int limit,
                              long requestedAnchor, long rememberedAnchor) {
        if (!active(channelId, run)) return false;
        run.retries = 0;
        // Continue when the page was full and the remembered anchor moved past the requested one,
        // or when a begin arrived mid-page. For example, with limit 50, returned 50 and anchors
        // 100 then 150, the run goes on.
        boolean continueWork = (returned >= limit && rememberedAnchor > requestedAnchor) || run.dirty;
        if (!continueWork || run.pages >= MAX_PAGES) {
            finish(channelId, run);
            return false;
        }
        return true;
    }

    synchronized int retry(String channelId, Run run) {
        if (!active(channelId, run) || run.retries >= MAX_RETRIES || run.pages >= MAX_PAGES) {
            finish(channelId, run);
            return 0;
        }
        run.retries++;
        // Returns the attempt number, 1 or 2; 0 means the run is finished.
        return run.retries;
    }

    synchronized void finish(String channelId, Run run) {
        // Removes only its own entry, so a stale run cannot drop a newer one.
        if (active(channelId, run)) runs.remove(channelId);
    }

    synchronized void clear() {
        runs.clear();
    }
}
