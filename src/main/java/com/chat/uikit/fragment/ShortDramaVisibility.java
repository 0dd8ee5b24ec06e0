/*
 * Asks a remote endpoint whether the short-drama entry should be shown and caches the answer in a
 * static flag read through allowed(). fetch runs the HTTPS request on a daemon thread, checks the
 * JSON with decision, and posts the result to the caller's executor, where it is stored and the
 * changed callback runs. The returned Request lets the caller cancel: cancellation aborts the open
 * connection and stops the result from being stored.
 */
package com.chat.uikit.fragment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Fetches whether the short-drama entry is visible and keeps the last result. */
public final class ShortDramaVisibility {
    /**
     * Last reported result; written on the foreground executor and volatile so any thread calling
     * allowed() sees the latest value.
     */
    private static volatile boolean allowed;
    private ShortDramaVisibility() {}

    public static boolean allowed() {
        return allowed;
    }

    static boolean decision(JSONObject response, String version, String build) {
        JSONObject data = response.optJSONObject("data");
        // Every check is exact: code must be the integer 1, enabled must be boolean true and
        // entry_url must equal ShortDramaTrust.ENTRY, so strings such as "1" or "true" fail.
        if (!Integer.valueOf(1).equals(response.opt("code")) || data == null || !Boolean.TRUE.equals(data.opt("enabled"))
                || !ShortDramaTrust.ENTRY.equals(data.opt("entry_url"))) return false;
        Object rawRevision = data.opt("revision");
        // revision must be an integral JSON number from 0 to Integer.MAX_VALUE - 1; a decimal such
        // as 1.5 parses as a Double and is rejected.
        if (!(rawRevision instanceof Integer || rawRevision instanceof Long)
                || ((Number) rawRevision).longValue() < 0 || ((Number) rawRevision).longValue() > Integer.MAX_VALUE - 1) return false;
        JSONObject client = data.optJSONObject("client");
        // The server must echo back the same platform, version and build that were sent in the
        // query.
        return client != null && "android".equals(client.opt("platform"))
                && version.equals(client.opt("version")) && build.equals(client.opt("build"));
    }

    public static final class Request {
        /**
         * Volatile so cancel on another thread sees the connection published by the worker.
         */
        private volatile HttpsURLConnection connection;
        private final AtomicBoolean cancelled = new AtomicBoolean();
        public void cancel() {
            cancelled.set(true);
            HttpsURLConnection current = connection;
            // Disconnecting can unblock a read in progress on the worker, which then fails and
            // reaches the finally block.
            if (current != null) current.disconnect();
        }
    }

    /** Queries the visibility endpoint on a daemon thread and reports the result on the executor unless cancelled. */
    public static Request fetch(String version, String build, Executor foreground, Runnable changed) {
        Request request = new Request();
        Thread thread = new Thread(() -> {
            boolean result = false;
            try {
                String query = "?platform=android&version=" + URLEncoder.encode(version, "UTF-8")
                        + "&build=" + URLEncoder.encode(build, "UTF-8");
                HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("wk.drama.api", "https://api.drama-portal.example") + "/shortdrama/"
                        + "api/rongyanentry/visibility" + query).openConnection();
                request.connection = connection;
                // Redirects are not followed, so a 3xx answer counts as non-200 and reports false.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                // Cancelled before the request is sent: returning here skips the report entirely,
                // while finally still disconnects.
                if (request.cancelled.get()) return;
                if (connection.getResponseCode() == 200) {
                    try (InputStream in = connection.getInputStream(); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        for (int count; (count = in.read(buffer)) != -1;) {
                            // Caps the body at 8192 bytes: with 8000 bytes read, another full
                            // 1024-byte chunk would reach 9024 and abort.
                            if (out.size() + count > 8192) throw new java.io.IOException("visibility response too large");
                            out.write(buffer, 0, count);
                        }
                        result = decision(new JSONObject(out.toString("UTF-8")), version, build);
                    }
                }
            } catch (Exception ignored) {
                // Failures keep the current result and are still reported.
            } finally {
                // result starts false, so an exception or a non-200 status reports false unless
                // the request was cancelled.
                HttpsURLConnection current = request.connection;
                if (current != null) current.disconnect();
                request.connection = null;
            }
            // Copied into an effectively final local so the lambda can capture it.
            boolean next = result;
            // Cancellation is checked again on the executor, because cancel may arrive after the
            // worker has finished.
            foreground.execute(() -> { if (!request.cancelled.get()) { allowed = next; changed.run(); } });
        }, "rongyan-entry-visibility");
        // Daemon so a pending request does not keep the process from exiting.
        thread.setDaemon(true);
        thread.start();
        return request;
    }
}
