package com.lorvevan.wukongim.manager;

import android.os.Handler;
import android.os.Looper;

/** Listeners of the IM layer are called on the main thread, whatever thread the event came on. */
final class MainThread {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    static void post(Runnable runnable) {
        HANDLER.post(runnable);
    }
}
