/*
 * Tracks one WebView page load at a time: start records the URL and bumps a generation counter,
 * and later timeout, failure and finish reports count only while they still refer to that load.
 * Renderer loss and exit switch the state off for good, because nothing in this class clears
 * either flag.
 */
package com.chat.base.customer;

public final class CustomerNavigationState {
    public static final long TIMEOUT_MS = 25_000L;
    private int generation;
    private boolean pending;
    private boolean failed;
    private boolean dead;
    private boolean exited;
    private boolean recreateRequested;
    private String activeUrl;

    /**
     * value is the generation read when the timer was armed; any later start or exit bumps the
     * counter, so a stale timer is ignored.
     */
    public boolean timeout(int value, long elapsed) {
        if (!canUseWebView() || !pending || value != generation || elapsed < TIMEOUT_MS) return false;
        fail();
        return true;
    }

    public boolean fail(String value) {
        // Reports at most one failure per load, because start clears failed.
        if (!matches(value) || failed) return false;
        fail();
        return true;
    }

    public void exit() { exited = true; pending = false; generation++; }

    public boolean hasFailed() { return failed; }

    public String activeUrl() { return activeUrl; }

    public boolean matches(String value) {
        // URLs are compared without their fragment, so "a/x#top" matches "a/x".
        return canUseWebView() && activeUrl != null && value != null
                && documentUrl(activeUrl).equals(documentUrl(value));
    }

    private static String documentUrl(String value) {
        int fragment = value.indexOf('#');
        return fragment < 0 ? value : value.substring(0, fragment);
    }

    public void rendererGone() {
        dead = true;
        pending = false;
    }

    public boolean canUseWebView() { return !dead && !exited; }

    public boolean requestRecreate() {
        // Returns true at most once per instance, and only after rendererGone and before exit.
        if (!dead || exited || recreateRequested) return false;
        recreateRequested = true;
        return true;
    }

    public void start(String value) {
        if (!canUseWebView()) return;
        activeUrl = value; pending = true; failed = false; generation++;
    }

    public void fail() { pending = false; failed = true; }

    public int generation() { return generation; }

    public boolean finish(String value) {
        if (!pending || !matches(value)) return false;
        pending = false;
        return true;
    }
}
