/*
 * Performs one authenticated GET for viewer playback data, returning the body or throwing a
 * Failure with a short code. Each call is bound to a Request. attach registers the connection so
 * that cancel on another thread can disconnect it, a DEADLINES task calls expire at the absolute
 * deadline, and finish in the finally block retires the Request, so a Request serves only one
 * call. Request.check runs around every blocking step, so an IOException caused by a disconnect is
 * reported as CANCELLED or NETWORK_UNAVAILABLE.
 */
package com.chat.base.live;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class LiveViewerHttp {
    /**
     * The thread is a daemon, so pending deadline tasks never keep the process alive.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "live-viewer-http-deadline");
                thread.setDaemon(true);
                return thread;
            });

    static String get(String endpoint, String token, Request request) throws Exception {
        return get(endpoint, token, request, 9_000);
    }

    /**
     * A negative budget is clamped to 0, so the first check throws NETWORK_UNAVAILABLE. A budget
     * of 9,000 ms becomes now plus 9,000,000,000 ns.
     */
    static String get(String endpoint, String token, Request request, int totalBudgetMillis) throws Exception {
        return getUntil(endpoint, token, request, System.nanoTime()
                + Math.max(0, totalBudgetMillis) * 1_000_000L);
    }

    static String getUntil(String endpoint, String token, Request request, long deadlineNanos) throws Exception {
        int budget = request.check(deadlineNanos);
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        request.attach(connection);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Each timeout is capped at 4,000 ms and at the time left, and is never below 1 ms,
        // because 0 would mean no timeout at all.
        connection.setConnectTimeout(Math.min(4_000, budget));
        connection.setReadTimeout(Math.min(4_000, budget));
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        // At the deadline, expire disconnects the connection, which unblocks getResponseCode or
        // read.
        ScheduledFuture<?> timeout = DEADLINES.schedule(request::expire,
                Math.max(0, deadlineNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
        try {
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new Failure("INVALID_PLAYBACK_GRANT");
            // Other client errors mean the token was refused; a 429 falls through to
            // NETWORK_UNAVAILABLE below.
            if (status >= 400 && status < 500 && status != 408 && status != 409
                    && status != 429) throw new Failure("VIEWER_AUTH_REVOKED");
            if (status == 408) throw new Failure("NETWORK_UNAVAILABLE");
            // MEDIA_NOT_READY is reported only when the error body is at most 512 bytes and equals
            // {"code":"MEDIA_NOT_READY"}, whitespace aside. Any other body, read error or expiry
            // becomes VIEWER_AUTH_REVOKED, and only CANCELLED passes through unchanged.
            if (status == 409) {
                String body = "";
                try {
                    body = read(connection.getErrorStream(), connection, request, deadlineNanos, 512);
                } catch (Failure cancelled) {
                    if (!"CANCELLED".equals(cancelled.code)) throw new Failure("VIEWER_AUTH_REVOKED");
                    throw cancelled;
                } catch (Exception ignored) {
                    try {
                        request.check(deadlineNanos);
                    } catch (Failure state) {
                        if ("CANCELLED".equals(state.code)) throw state;
                    }
                    throw new Failure("VIEWER_AUTH_REVOKED");
                }
                if (body.matches("\\s*\\{\\s*\"code\"\\s*:\\s*\"MEDIA_NOT_READY\"\\s*\\}\\s*"))
                    throw new Failure("MEDIA_NOT_READY");
                throw new Failure("VIEWER_AUTH_REVOKED");
            }
            // Cancel or expiry wins over the status, so a 5xx that arrives after a cancel reports
            // CANCELLED.
            request.check(deadlineNanos);
            if (status != 200) throw new Failure("NETWORK_UNAVAILABLE");
            return read(connection.getInputStream(), connection, request, deadlineNanos, 16 * 1024);
        } catch (Failure failure) {
            throw failure;
        } catch (Exception ignored) {
            // If a disconnect caused the error, the Request's code is reported; otherwise the
            // error becomes NETWORK_UNAVAILABLE.
            request.check(deadlineNanos);
            throw new Failure("NETWORK_UNAVAILABLE");
        } finally {
            // The deadline task is stopped first so it cannot run after the call. finish then sets
            // CANCELLED unless a code is already set.
            timeout.cancel(false);
            request.finish();
        }
    }

    private static int remaining(long deadlineNanos) throws Failure {
        long remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0) throw new Failure("NETWORK_UNAVAILABLE");
        // Example: 500,000 ns left is 0 ms, which is raised to 1.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, remaining / 1_000_000L));
    }

    private static String read(InputStream input, HttpURLConnection connection,
                               Request request, long deadlineNanos,
                               int maximumBytes) throws Exception {
        if (input == null) throw new Failure("INVALID_PLAYBACK_GRANT");
        try (InputStream stream = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            while (true) {
                // No single read may wait longer than the time left.
                connection.setReadTimeout(Math.min(4_000, request.check(deadlineNanos)));
                int transferred = stream.read(buffer);
                // A cancel that happens during the read beats the bytes that read returned.
                request.check(deadlineNanos);
                if (transferred < 0) break;
                // With the 16 KiB limit, 15,000 bytes held plus a 2,048-byte chunk makes 17,048
                // bytes, which is rejected rather than truncated.
                if (output.size() + transferred > maximumBytes)
                    throw new Failure("INVALID_PLAYBACK_GRANT");
                output.write(buffer, 0, transferred);
            }
            request.check(deadlineNanos);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static final class Failure extends Exception {
        final String code;
        Failure(String code) { this.code = code; }
    }

    static final class Request {
        private HttpURLConnection connection;
        private String cancellation;

        synchronized void attach(HttpURLConnection value) throws Failure {
            if (cancellation != null) {
                value.disconnect();
                throw new Failure(cancellation);
            }
            connection = value;
        }

        void cancel() { disconnect("CANCELLED", true); }
        void expire() { disconnect("NETWORK_UNAVAILABLE", false); }
        void finish() { disconnect("CANCELLED", false); }

        /**
         * Only cancel replaces an existing code, so a cancel after expiry reports CANCELLED.
         * Disconnecting outside the lock keeps check and attach from waiting on the teardown.
         */
        private void disconnect(String code, boolean overrideTerminal) {
            HttpURLConnection active;
            synchronized (this) {
                if (overrideTerminal || cancellation == null) cancellation = code;
                active = connection;
                connection = null;
            }
            if (active != null) active.disconnect();
        }

        synchronized int check(long deadlineNanos) throws Failure {
            if (cancellation != null) throw new Failure(cancellation);
            return remaining(deadlineNanos);
        }
    }
}
