/*
 * Logs at most one warning per 30 seconds for each of four probe-failure kinds: API or IM, each by
 * direct or domain. Failures that arrive within the interval are dropped, not counted.
 */
package com.chat.base.config;

import android.os.SystemClock;
import android.util.Log;

/**
 * Rate-limits probe failure logs per network surface (API/IM, direct/domain).
 */
public final class ProbeFailureDiagnostics {
    private static final long INTERVAL_MS = 30_000L;
    private static final String TAG = "WKNetworkProbe";

    /**
     * Each bucket starts one interval back, so the first failure logs even when elapsedRealtime is
     * still near zero after boot.
     */
    private final long[] lastLog = {-INTERVAL_MS, -INTERVAL_MS, -INTERVAL_MS, -INTERVAL_MS};

    public void failure(boolean im, boolean direct, Exception error) {
        String type = error == null ? "Exception" : error.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, which fails this pattern and falls back to
        // "Exception".
        if (!type.matches("[A-Za-z][A-Za-z0-9_]{0,79}")) type = "Exception";
        record(im, direct, type);
    }

    public void identityMismatch(boolean im, boolean direct) {
        record(im, direct, "IDENTITY_MISMATCH");
    }

    private synchronized void record(boolean im, boolean direct, String reason) {
        // For example, an IM direct failure goes to bucket 2 + 1 = 3.
        int bucket = (im ? 2 : 0) + (direct ? 1 : 0);
        long now = SystemClock.elapsedRealtime();
        if (now - lastLog[bucket] < INTERVAL_MS) return;
        lastLog[bucket] = now;
        Log.w(TAG, (im ? "IM " : "API ") + (direct ? "DIRECT " : "DOMAIN ") + reason);
    }
}
