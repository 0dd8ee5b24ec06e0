/*
 * submit runs the job on the worker executor and hands its value or exception to complete or
 * failed on the callbacks executor. busy and closed are guarded by this object's monitor. busy is
 * cleared when the callback runs, on close, or when the worker rejects the task.
 */
package com.chat.uikit.moment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/// 一次只运行一个媒体准备任务：在 worker 上准备，在 callbacks 上交付结果，关闭后丢弃结果。
final class MomentMediaPreparation<T> {
    private final Executor worker;
    private final Executor callbacks;
    private boolean busy;
    private boolean closed;

    MomentMediaPreparation(Executor worker, Executor callbacks) {
        this.worker = worker;
        this.callbacks = callbacks;
    }

    /**
     * Returns false if closed or a job is still in flight; true means the job was queued.
     */
    synchronized boolean submit(Callable<T> prepare, Consumer<T> complete, Consumer<Exception> failed) {
        if (closed || busy) return false;
        busy = true;
        try {
            worker.execute(() -> {
                // closed is checked again on the worker because close may run between queueing and
                // start.
                synchronized (this) {
                    if (closed) return;
                }
                T value = null;
                Exception failure = null;
                try {
                    // prepare runs outside the lock, so isBusy and close do not wait for it.
                    value = prepare.call();
                } catch (Exception e) {
                    failure = e;
                }
                T result = value;
                Exception error = failure;
                callbacks.execute(() -> {
                    synchronized (this) {
                        if (closed) return;
                        // Inside complete or failed, busy is already false, so those callbacks may
                        // submit the next job.
                        busy = false;
                        if (error == null) complete.accept(result);
                        else failed.accept(error);
                    }
                });
            });
            return true;
        } catch (RejectedExecutionException e) {
            // A rejected task would never clear busy, so it is reset here.
            busy = false;
            return false;
        }
    }

    synchronized boolean isBusy() {
        return busy;
    }

    synchronized void close() {
        closed = true;
        busy = false;
    }
}
