package com.chat.base.net;

import io.reactivex.rxjava3.exceptions.UndeliverableException;

import java.io.IOException;

/** Recognizes undeliverable errors that wrap an I/O failure or an interruption. */
public final class UndeliverableErrors {
    private UndeliverableErrors() {
    }

    public static boolean isCancelledTransport(Throwable error) {
        if (!(error instanceof UndeliverableException)) return false;
        Throwable cause = error.getCause();
        // Only the direct cause is checked. A null cause, or an IOException deeper in the chain,
        // gives false.
        return cause instanceof IOException || cause instanceof InterruptedException;
    }
}
