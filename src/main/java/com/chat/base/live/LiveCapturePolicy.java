/*
 * Tracks whether microphone and camera capture is wanted, using an epoch, a revision and an
 * operation counter to refuse late or mismatched commands and acknowledgements. begin sets the
 * epoch that later commands and acknowledgements must match. Interrupts, resumes and refused
 * commands bump operation, so older sources stop counting as current. An interruption opens a
 * resume window that recovered closes. health is bumped on most state changes.
 */
package com.chat.base.live;

final class LiveCapturePolicy {
    private boolean microphone;
    private boolean camera;
    private volatile long operation;
    private long revision;
    private long deadline;
    private long epoch;
    private long health;
    private long interruptedAt;
    private boolean interrupted;

    void begin(boolean mic, boolean cam, long source, long rev, long changeEpoch) {
        if (source < 0 || rev < 0 || changeEpoch < 0) throw new IllegalArgumentException("INVALID_CAPTURE_POLICY");
        microphone = mic;
        camera = cam;
        operation = source;
        revision = rev;
        epoch = changeEpoch;
        interrupted = false;
        deadline = 0;
        interruptedAt = 0;
        ++health;
    }

    boolean command(boolean mic, boolean cam, long source, long rev, long changeEpoch) {
        if (changeEpoch != epoch || source < 0 || rev < 0) return false;
        // A source or revision that goes backwards, or the same source asking for different
        // devices, is refused. It may still switch devices off but never on, and it bumps
        // operation. Example: operation 5, microphone off, a command with source 5 and microphone
        // on leaves it off and makes operation 6.
        if (source < operation || rev < revision || source == operation && (mic != microphone || cam != camera)) {
            if (!mic) microphone = false;
            if (!cam) camera = false;
            ++operation;
            ++health;
            return false;
        }
        microphone = mic;
        camera = cam;
        operation = source;
        revision = rev;
        ++health;
        return true;
    }

    long interrupt(long now) {
        if (!interrupted) {
            ++operation;
            ++health;
            interrupted = true;
            interruptedAt = now;
            // The window is 60,000 units of whatever clock supplies now, and a repeated interrupt
            // does not extend it.
            deadline = now + 60_000L;
        }
        return operation;
    }

    boolean resume(long now) {
        // The check is strict: interrupting at 1,000 sets the deadline to 61,000, so resume at
        // 61,000 fails. Success leaves interrupted set until recovered runs.
        if (!interrupted || now >= deadline) return false;
        ++operation;
        ++health;
        return true;
    }

    void recovered() {
        interrupted = false;
        deadline = 0;
        interruptedAt = 0;
        ++health;
    }

    void observed() {
        ++health;
    }

    void seedHealth(long value) {
        // Seeding only raises the counter and never lowers it.
        if (value > health) health = value;
    }

    void seedOperation(long value) {
        if (value > operation) {
            operation = value;
            ++health;
        }
    }

    boolean acknowledge(long source, long rev, long changeEpoch) {
        if (changeEpoch != epoch || source < operation || rev < revision) return false;
        // health moves only when an acknowledgement advances operation during an interruption.
        if (interrupted && source > operation) ++health;
        operation = source;
        revision = rev;
        return true;
    }

    boolean current(long source) {
        return operation == source && !interrupted;
    }

    /**
     * Unlike current, this ignores the interrupted flag.
     */
    boolean resumeCurrent(long source) {
        return operation == source;
    }

    boolean camera() {
        return camera;
    }

    boolean microphone() {
        return microphone;
    }

    boolean interrupted() {
        return interrupted;
    }

    long operation() {
        return operation;
    }

    long revision() {
        return revision;
    }

    long deadline() {
        return deadline;
    }

    long epoch() {
        return epoch;
    }

    long health() {
        return health;
    }

    long interruptedAt() {
        return interruptedAt;
    }
}
