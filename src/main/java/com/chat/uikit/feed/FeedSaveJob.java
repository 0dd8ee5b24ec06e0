/*
 * Thread-safe state machine for one save. beginSave moves DOWNLOADING to SAVING, either of these
 * states can end as CANCELLED or FAILED, and only commit reaches DONE, running its seal action
 * under the same lock.
 */
package com.chat.uikit.feed;

import java.util.function.BooleanSupplier;

public final class FeedSaveJob {
    private enum State { DOWNLOADING, SAVING, DONE, CANCELLED, FAILED }
    private State state = State.DOWNLOADING;
    private int progress;

    public synchronized int progress(int value) {
        // Clamps to 0..100 and keeps the highest value seen, so 150 records 100; the value stops
        // changing once downloading ends.
        if (state == State.DOWNLOADING) progress = Math.max(progress, Math.min(100, Math.max(0, value)));
        return progress;
    }

    public synchronized boolean beginSave() {
        if (state != State.DOWNLOADING) return false;
        state = State.SAVING;
        return true;
    }

    public synchronized boolean active() { return state == State.DOWNLOADING || state == State.SAVING; }

    public synchronized boolean downloading() { return state == State.DOWNLOADING; }

    public synchronized boolean cancel() {
        if (!active()) return false;
        state = State.CANCELLED;
        return true;
    }

    public synchronized void fail() { if (active()) state = State.FAILED; }

    /**
     * If sealRecords throws, the state stays SAVING and the exception reaches the caller instead
     * of a return value.
     */
    public synchronized boolean commit(BooleanSupplier current, Runnable sealRecords) {
        if (state != State.SAVING || !current.getAsBoolean()) return false;
        sealRecords.run();
        state = State.DONE;
        return true;
    }
}
