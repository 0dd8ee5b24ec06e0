/*
 * Resolves a host name to an address within a time limit by running the lookup on a small daemon
 * pool and waiting on its future. Literal addresses skip the pool, and a rejection, interruption,
 * timeout or lookup error always leaves as an IOException.
 */
package com.lorvevan.wukongim.message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class WKSocketAddressResolver {
    interface Lookup {
        InetAddress resolve(String host) throws IOException;
    }

    /**
     * There is no queue: the SynchronousQueue hands each task straight to a thread, so with at
     * most two threads a third concurrent lookup is rejected by AbortPolicy instead of waiting.
     * Idle threads end after 30 seconds.
     */
    private static final ExecutorService DNS =
            new ThreadPoolExecutor(
                    0,
                    2,
                    30L,
                    TimeUnit.SECONDS,
                    new SynchronousQueue<>(),
                    runnable -> {
                        Thread thread = new Thread(runnable, "wk-socket-dns");
                        // Daemon threads, so a hung lookup cannot keep the JVM from exiting.
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy());

    private WKSocketAddressResolver() {
    }

    static InetAddress resolve(String host, int timeoutMs) throws IOException {
        return resolve(host, timeoutMs, DNS, InetAddress::getByName);
    }

    static InetAddress resolve(
            String host,
            int timeoutMs,
            ExecutorService workers,
            Lookup lookup) throws IOException {
        // Literal IPv4/IPv6 addresses need no lookup.
        if (host != null && (host.matches("[0-9.]+") || host.contains(":"))) {
            return InetAddress.getByName(host);
        }
        final Future<InetAddress> result;
        try {
            result = workers.submit(() -> lookup.resolve(host));
        } catch (RejectedExecutionException workersBusy) {
            throw new IOException("DNS workers unavailable", workersBusy);
        }
        try {
            return result.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            // This is a subclass of IOException, so callers can still tell a timeout apart from
            // other failures.
            throw new SocketTimeoutException("IM address resolution timed out");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("IM address resolution interrupted", interrupted);
        } catch (ExecutionException error) {
            if (error.getCause() instanceof IOException) {
                // Lookup errors that are already IOExceptions, such as an unknown host, pass
                // through unchanged.
                throw (IOException) error.getCause();
            }
            throw new IOException("IM address resolution failed", error.getCause());
        } finally {
            // Runs on every path: it requests interruption of a lookup still running after a
            // timeout, and has no effect on a finished future.
            result.cancel(true);
        }
    }
}
