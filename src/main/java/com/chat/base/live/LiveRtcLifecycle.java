/*
 * Allows one media ticket at a time and releases it through a destroy step run on the worker
 * executor. A ticket is freed only after destroy.run returns normally and also calls the callback
 * it was given, in either order. The released callback then runs outside the lock, with its
 * exceptions swallowed. If destroy throws or the executor rejects the task, the ticket is marked
 * failed and stays current, so acquire keeps throwing MEDIA_RELEASE_FAILED.
 */
package com.chat.base.live;

import java.util.concurrent.Executor;

final class LiveRtcLifecycle {
    interface Destroy {
        void run(Runnable released);
    }

    static final class Ticket {
        private boolean failed;
        private boolean completed;
        private boolean releasing;
        private boolean returned;
        private Runnable released;
    }

    private final Executor worker;
    private Ticket current;

    LiveRtcLifecycle(Executor worker) {
        this.worker = worker;
    }

    synchronized Ticket acquire() {
        if (current != null) {
            throw new IllegalStateException(current.failed ? "MEDIA_RELEASE_FAILED"
                    : current.releasing ? "MEDIA_RELEASING" : "LIVE_BUSY");
        }
        current = new Ticket();
        return current;
    }

    synchronized String idleState() {
        if (current == null) return "IDLE";
        return current.failed ? "MEDIA_RELEASE_FAILED" : current.releasing ? "RELEASING" : "CONNECTING";
    }

    void release(Ticket ticket, Destroy destroy) {
        release(ticket, destroy, null);
    }

    void release(Ticket ticket, Destroy destroy, Runnable released) {
        synchronized (this) {
            // Stale tickets and repeat release calls are ignored. Without a destroy step the slot
            // is freed at once and the callback runs on the calling thread.
            if (ticket == null || current != ticket || ticket.releasing) return;
            ticket.releasing = true;
            ticket.released = released;
            if (destroy == null) current = null;
        }
        if (destroy == null) {
            run(released);
            return;
        }
        try {
            worker.execute(() -> {
                boolean done = false;
                try {
                    destroy.run(() -> completed(ticket));
                    done = true;
                } catch (Throwable ignored) {
                }
                returned(ticket, done);
            });
        } catch (Throwable ignored) {
            returned(ticket, false);
        }
    }

    private void completed(Ticket ticket) {
        Runnable callback;
        synchronized (this) {
            // The check against current drops a callback that arrives after the ticket has
            // settled.
            if (current != ticket) return;
            ticket.completed = true;
            callback = settle(ticket);
        }
        run(callback);
    }

    private void returned(Ticket ticket, boolean done) {
        Runnable callback;
        synchronized (this) {
            if (current != ticket) return;
            ticket.returned = true;
            ticket.failed = !done;
            callback = settle(ticket);
        }
        run(callback);
    }

    /**
     * Called under the lock. Example: if destroy calls its callback synchronously, completed runs
     * first and gets null here; returned then finds both flags set and frees the slot.
     */
    private Runnable settle(Ticket ticket) {
        if (!ticket.returned || !ticket.completed || ticket.failed) return null;
        current = null;
        Runnable callback = ticket.released;
        ticket.released = null;
        return callback;
    }

    private static void run(Runnable callback) {
        if (callback != null) {
            try { callback.run(); } catch (Throwable ignored) { }
        }
    }
}
