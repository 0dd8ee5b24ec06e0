/*
 * Tracks one image load. Each begin or retry bumps a generation number and sets loading. fail,
 * succeed and isLoading ignore any id but the latest, so callbacks from replaced attempts change
 * nothing.
 */
package com.chat.base.customer;

public final class CustomerLoadState {
    public static final long TIMEOUT_MS = 20_000;

    private int generation;
    private boolean loading;
    private boolean failed;
    private int attempts;

    public int begin() {
        attempts = 0;
        return retry();
    }

    public int retry() {
        attempts++;
        loading = true;
        failed = false;
        return ++generation;
    }

    /**
     * Sets attempts to 1 before retry adds one, so a manual retry is attempt 2 and fail then
     * reports no automatic retry.
     */
    public int manualRetry() {
        attempts = 1;
        return retry();
    }

    // Returns true only when the first attempt failed, so exactly one automatic retry follows.
    public boolean fail(int id) {
        if (!loading || id != generation) return false;
        loading = false;
        failed = true;
        return attempts == 1;
    }

    public boolean succeed(int id) {
        if (!loading || id != generation) return false;
        loading = false;
        failed = false;
        return true;
    }

    public boolean isCurrent(int id) { return id == generation; }
    public boolean isLoading(int id) { return loading && isCurrent(id); }

    public boolean timeout(int id, long elapsed) {
        return elapsed >= TIMEOUT_MS && fail(id);
    }

    public int attempts() { return attempts; }
    public boolean isFailed() { return failed; }
}
