package com.chat.uikit.fragment;

/** Holds a session token together with the generation it was captured in. */
public final class ShortDramaSession {
    private String token;
    private long generation;

    public synchronized void capture(String value, long epoch) {
        token = value;
        generation = epoch;
    }

    public synchronized boolean matches(String value, long epoch) {
        // A null or empty token never matches, so a cleared session matches no epoch.
        return token != null && !token.isEmpty() && token.equals(value) && generation == epoch;
    }

    public synchronized String token() {
        return token;
    }

    public synchronized void clear() {
        token = null;
        generation = -1;
    }
}
