/*
 * Single-flight guard: begin returns a new nonzero generation, or 0 while busy; only the current
 * generation can finish, and cancel invalidates any outstanding one.
 */
package com.chat.uikit.fragment;

final class ShortDramaManifestFlight {
    private int generation;
    private boolean busy;

    synchronized int begin() {
        if (busy) return 0;
        busy = true;
        return ++generation;
    }

    synchronized boolean owns(int candidate) {
        return busy && generation == candidate;
    }

    synchronized boolean finish(int candidate) {
        if (!owns(candidate)) return false;
        busy = false;
        return true;
    }

    synchronized void cancel() {
        generation++;
        busy = false;
    }
}
