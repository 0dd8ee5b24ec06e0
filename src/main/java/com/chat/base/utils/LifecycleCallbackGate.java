/*
 * Runs callbacks only until close(); because both methods share the lock, no callback starts after
 * close returns.
 */
package com.chat.base.utils;

public final class LifecycleCallbackGate {
    private boolean open = true;

    public synchronized void runIfOpen(Runnable callback) {
        if (!open || callback == null) return;
        callback.run();
    }

    public synchronized void close() {
        open = false;
    }
}
