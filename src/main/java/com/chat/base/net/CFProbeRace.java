/*
 * Runs a probe against each candidate value concurrently on a four-thread pool and returns the
 * value whose probe succeeded fastest. The first success shrinks the collection window to
 * backupWinMs, capped by the overall timeout, so slower probes only get that extra time to beat
 * it. The method returns null when nothing succeeds in time or the calling thread is interrupted.
 * On every exit all futures are cancelled and the pool is shut down.
 */
package com.chat.base.net;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** 真实探测后择优 */
final class CFProbeRace {
    /**
     * A non-null return marks the value as passing; a null return or a thrown exception counts as
     * a failed probe.
     */
    interface Probe<T> {
        T run(T value) throws Exception;
    }
    static <T> T select(List<T> values, Probe<T> probe, long timeoutMs, long backupWinMs) {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        CompletionService<Result<T>> done = new ExecutorCompletionService<>(pool);
        List<Future<Result<T>>> futures = new ArrayList<>();
        long hardDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        long collectDeadline = hardDeadline;
        T best = null;
        long bestCost = Long.MAX_VALUE;
        try {
            for (T value : values) {
                // Tasks still queued behind the four workers when the deadline passes return null
                // instead of probing late.
                final long readyAt = hardDeadline;
                futures.add(done.submit(() -> {
                    if (Thread.currentThread().isInterrupted() || System.nanoTime() >= readyAt) return null;
                    long started = System.nanoTime();
                    T ok = probe.run(value);
                    // Cost is timed from when the probe itself starts, so time spent waiting in
                    // the queue does not count against a value.
                    return ok == null ? null : new Result<>(ok, System.nanoTime() - started);
                }));
            }
            // At most one poll per submitted task, since each task completes exactly once.
            for (int i = 0; i < futures.size(); i++) {
                long waitNanos = collectDeadline - System.nanoTime();
                if (waitNanos <= 0) break;
                Future<Result<T>> finished = done.poll(waitNanos, TimeUnit.NANOSECONDS);
                // A null poll means the current window ran out with nothing new finished.
                if (finished == null) break;
                Result<T> result;
                try {
                    result = finished.get();
                } catch (ExecutionException e) {
                    continue;
                }
                if (result == null) continue;
                // Example: timeout 3000 ms and backup 500 ms. A first success at 800 ms extends
                // collection to 1300 ms; a first success at 2800 ms stays capped at 3000 ms.
                if (best == null) collectDeadline = Math.min(
                        hardDeadline,
                        System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(backupWinMs)
                );
                // Strictly less, so on a tie the result that arrived first is kept.
                if (result.nanos < bestCost) {
                    best = result.value;
                    bestCost = result.nanos;
                }
            }
            return best;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // cancel(true) interrupts probes that are still running.
            for (Future<Result<T>> future : futures) future.cancel(true);
            pool.shutdownNow();
        }
    }
    private static final class Result<T> {
        final T value;
        final long nanos;
        Result(T value, long nanos) {
            this.value = value;
            this.nanos = nanos;
        }
    }
}
