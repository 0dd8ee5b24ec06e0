/*
 * Captures a session's uid, token and generation at construction. runIfCurrent runs a side effect
 * only while the live session still reports those same values and canAuthorize is true. The first
 * failed check, or a call to cancel, marks the object cancelled and runs the abandon action once;
 * after that, runIfCurrent always returns false.
 */
package com.chat.base.config;

/**
 * Pins an authenticated side effect to one login session.
 */
public final class SessionBoundAuthorization {
    public interface Session {
        String uid();
        String token();
        long generation();
        boolean canAuthorize();
    }

    private final Session session;
    private final String uid;
    private final String token;
    private final long generation;
    private boolean cancelled;
    private Runnable abandon = () -> {};

    public SessionBoundAuthorization(Session session) {
        this.session = session;
        uid = session.uid();
        token = session.token();
        generation = session.generation();
    }

    /**
     * This replaces the earlier action rather than adding to it, and it must be set before cancel
     * runs to take effect.
     */
    public void onAbandon(Runnable action) { abandon = action; }

    public void cancel() {
        if (cancelled) return;
        cancelled = true;
        abandon.run();
    }

    public boolean runIfCurrent(Runnable effect) {
        // A null or empty uid or token captured at construction also fails, whatever the live
        // session reports.
        if (cancelled || uid == null || uid.isEmpty() || token == null || token.isEmpty()
                || !uid.equals(session.uid()) || !token.equals(session.token())
                || generation != session.generation() || !session.canAuthorize()) {
            cancel();
            return false;
        }
        effect.run();
        return true;
    }
}
