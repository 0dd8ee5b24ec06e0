/*
 * Records client diagnostic events as single-line JSON, stores them per account through
 * CustomerLogQueue on one background thread, and uploads them in batches. A Session stamps each
 * event with a shared trace id, the app version and build, and the uid it was created under. Each
 * stored event calls schedule, which on the main thread keeps at most one FLUSH pending. The
 * outcome of each upload picks the next delay.
 */
package com.chat.base.customer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.WKBaseApplication;
import com.chat.base.common.WKCommonModel;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CustomerDiagnostics {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread with a 128-slot queue. When the queue is full, DiscardPolicy drops
     * further tasks silently, so events and flushes can be lost under load.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128),
            new ThreadPoolExecutor.DiscardPolicy());
    private static CustomerLogQueue queue;
    private static CustomerLogDelivery delivery;
    /**
     * Read and written only inside runnables on MAIN, so it needs no locking. It is true while a
     * FLUSH is waiting.
     */
    private static boolean flushScheduled;
    /**
     * Backoff for rejected uploads, touched only from IO tasks. It runs 30 s, then 60, 120 and 240
     * s, capped at 300 s, and resets to 30 s after a success.
     */
    private static long retryDelay = 30000;
    /**
     * Clears the flag before flushing, so a schedule call made by flush or its callbacks can post
     * a new run.
     */
    private static final Runnable FLUSH = () -> {
        flushScheduled = false;
        flush();
    };

    private static String safe(String value) {
        // Keeps a value only if it has at most 100 characters, all letters, digits or _ . : -.
        // Anything else, including null, becomes an empty string: "image_start" passes, but "a b"
        // becomes "".
        return value != null && value.length() <= 100 && value.matches("[A-Za-z0-9_.:-]*") ? value : "";
    }

    private static long buildNumber() {
        try {
            Context context = WKBaseApplication.getInstance().getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // API 28 and later report the long version code. Any lookup failure yields build 0.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static boolean visible(View view) {
        return view != null && view.isAttachedToWindow() && view.isShown()
                && view.getAlpha() > 0 && view.getWidth() > 0 && view.getHeight() > 0
                && view.getGlobalVisibleRect(new Rect());
    }

    private static CustomerLogQueue store() {
        if (queue == null) {
            queue = new CustomerLogQueue(new File(
                    WKBaseApplication.getInstance().getContext().getFilesDir(),
                    "customer-diagnostics"));
        }
        return queue;
    }

    public static void start() {
        schedule(1500);
    }

    private static void schedule(long delay) {
        MAIN.post(() -> {
            if (flushScheduled) return;
            flushScheduled = true;
            MAIN.postDelayed(FLUSH, delay);
        });
    }

    private static void flush() {
        WKConfig config = WKConfig.getInstance();
        String owner = config.getUid();
        String token = config.getToken();
        UserInfoEntity user = config.getUserInfo();
        // Sends nothing unless a consistent account is signed in: uid and token present and
        // matching the stored user, and not logging out. Otherwise it tries again in 30 s.
        if (config.isLoggingOut() || owner == null || owner.isEmpty() || token == null || token.isEmpty()
                || user == null || !owner.equals(user.uid) || !token.equals(user.token)) {
            schedule(30000);
            return;
        }
        IO.execute(() -> {
            try {
                if (delivery == null) delivery = new CustomerLogDelivery(store());
                // Each upload is posted to the main thread, and its result is moved back onto IO
                // before completing. If the batch is empty or an upload is running, delivery
                // returns without a callback, and nothing is rescheduled until the next event is
                // added.
                delivery.flush(owner, token,
                        (itemOwner, itemToken, content, completion) -> MAIN.post(
                                () -> WKCommonModel.getInstance().uploadCustomerDiagnostics(
                                        itemOwner, itemToken, content,
                                        accepted -> IO.execute(() -> completion.complete(accepted)))),
                        accepted -> {
                            if (accepted) {
                                retryDelay = 30000;
                                // An accepted batch may leave more lines queued, so the next batch
                                // is tried after 1.5 s.
                                schedule(1500);
                            } else {
                                schedule(retryDelay);
                                retryDelay = Math.min(300000, retryDelay * 2);
                            }
                        });
            } catch (Exception ignored) {
                schedule(30000);
            }
        });
    }

    public static final class Session {
        public final String trace = UUID.randomUUID().toString();
        public final long started = SystemClock.elapsedRealtime();
        private final String owner;
        private final String version;
        private final long build;

        public Session() {
            // The uid is captured once, so the session's events stay with the account signed in
            // when it started.
            this.owner = WKConfig.getInstance().getUid();
            this.version = safe(WKBaseApplication.getInstance().versionName);
            this.build = buildNumber();
        }

        public void dream(String name, String resourceHost, Map<String, Object> values) {
            // Records only names starting with dream_, and only when the session has an owner.
            if (owner == null || owner.isEmpty() || !name.startsWith("dream_")) { return;}
            JSONObject item = new JSONObject();
            item.put("event_id", UUID.randomUUID().toString());
            item.put("trace_id", trace);
            item.put("name", safe(name));
            item.put("client", "android");
            item.put("version", version);
            item.put("build", build);
            item.put("at", System.currentTimeMillis());
            item.put("resource_host", safe(resourceHost));
            for (String key : new String[]{"round_id", "manifest_version", "reason", "scheme", "mode"}) {
                if (values.get(key) instanceof String) item.put(key, safe((String) values.get(key)));
            }
            for (String key : new String[]{"node_id", "port", "attempt", "http_status", "error_code", "elapsed_ms",
                    "success", "excluded", "success_count", "sample_count", "manifest_count", "eligible_count",
                    "measured_count", "rejected_count", "excluded_count"}) {
                if (values.get(key) instanceof Number) {
                    // Numbers are truncated to long and clamped to [-100000, 3600000], so 5000000
                    // becomes 3600000. Keys that are absent or of another type are left out.
                    item.put(key, Math.max(-100000, Math.min(3600000, ((Number) values.get(key)).longValue())));
                }
            }
            String line = item.toJSONString();
            IO.execute(() -> {
                try { store().add(owner, line); } catch (Exception ignored) {}
                schedule(1500);
            });
        }

        public void event(String name, String messageId, String fileId, long elapsed, int error,
                          int attempt, boolean visible, String surface) {
            event(name, messageId, fileId, elapsed, error, attempt, visible, surface, "", "", "");
        }

        public void event(String name, String messageId, String fileId, long elapsed, int error,
                          int attempt, boolean visible, String surface, String resourceHost,
                          String routeCategory, String engineVersion) {
            if (owner == null || owner.isEmpty()) { return;}
            JSONObject item = new JSONObject();
            item.put("event_id", UUID.randomUUID().toString());
            item.put("trace_id", trace);
            item.put("name", safe(name));
            item.put("client", "android");
            item.put("version", version);
            item.put("build", build);
            item.put("os_version", Build.VERSION.SDK_INT);
            item.put("at", System.currentTimeMillis());
            item.put("message_id", safe(messageId));
            item.put("file_id", safe(fileId));
            // Elapsed time is clamped to 0..86400000 ms, and attempts to 0..10000.
            item.put("elapsed_ms", Math.max(0, Math.min(elapsed, 86400000)));
            item.put("error_code", error);
            item.put("attempt", Math.max(0, Math.min(attempt, 10000)));
            item.put("visible", visible);
            item.put("surface", safe(surface));
            // Host, route category and engine version are sent only for the webview surface.
            if ("webview".equals(surface)) {
                item.put("resource_host", safe(resourceHost));
                item.put("route_category", safe(routeCategory));
                item.put("webview_version", safe(engineVersion));
            }
            String line = item.toJSONString();
            // Event writes stop once 100 tasks are pending, leaving part of the 128-slot queue for
            // flushes and dream events.
            if (IO.getQueue().size() >= 100) return;
            IO.execute(() -> {
                try { store().add(owner, line); } catch (Exception ignored) {}
                schedule(1500);
            });
        }
    }
}
