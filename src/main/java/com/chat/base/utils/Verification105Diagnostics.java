/*
 * Records a telemetry event when a toast or an HTTP response looks like verification error 105,
 * and uploads it later. record rate-limits events and builds the JSON. A single background worker
 * stores each event in a file queue under the app's files directory and then tries a flush.
 * flushNow uploads the signed-in user's entries one at a time, deleting each one on
 * acknowledgement and stopping at the first failure or when the user or token changes.
 */
package com.chat.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.chat.base.WKBaseApplication;
import com.chat.base.base.WKBaseModel;
import com.chat.base.common.WKCommonModel;
import com.chat.base.config.WKConfig;
import com.chat.base.net.entity.CommonResponse;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import retrofit2.Response;

public final class Verification105Diagnostics extends WKBaseModel {
    /**
     * One thread runs every queue write and flush in order, so two tasks never upload at the same
     * time.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static int attempts;
    private static long lastAttempt;

    private Verification105Diagnostics() {
    }

    public static void toast(String text) {
        if (Verification105Policy.matches(text)) record("toast_text_match", 0);
    }

    public static void response(String body, int httpStatus) {
        // Bodies over 65536 chars are skipped before parsing, and parse errors are swallowed, so a
        // non-JSON body records nothing.
        if (body == null || body.length() > 65536) return;
        try {
            JSONObject value = new JSONObject(body);
            String code = value.optString("code", "");
            if ("105".equals(code)
                    || Verification105Policy.matches(value.optString("msg", ""))
                    || Verification105Policy.matches(value.optString("message", ""))) {
                record("105".equals(code) ? "http_structured_code_candidate"
                        : "http_verification_text_match", httpStatus);
            }
        } catch (Exception ignored) {
        }
    }

    private static synchronized void record(String component, int httpStatus) {
        long now = SystemClock.elapsedRealtime();
        // Allows at most three events per process, spaced at least 600000 ms (ten minutes) of
        // elapsed realtime apart; a second match five minutes after the first is dropped.
        if (attempts >= 3 || (attempts > 0 && now - lastAttempt < 600000L)) return;
        lastAttempt = now;
        attempts++;
        try {
            Context context = WKBaseApplication.getInstance().getContext();
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            com.alibaba.fastjson.JSONObject event = new com.alibaba.fastjson.JSONObject();
            event.put("schema", "verification105_v1");
            event.put("timestamp_ms", System.currentTimeMillis());
            event.put("version_name", info.versionName);
            event.put("version_code", info.versionCode);
            event.put("component", component);
            event.put("http_status", httpStatus);
            event.put("error_code", 105);
            String uid = WKConfig.getInstance().getUid();
            // uid and payload are captured here, so the entry belongs to the user signed in at
            // detection even if the account changes before the worker runs.
            String ownerUid = uid != null ? uid : "";
            String payload = event.toJSONString();
            WORKER.execute(() -> {
                try {
                    queue().add(ownerUid, payload);
                    flushNow();
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    private static Verification105Queue queue() {
        return new Verification105Queue(new java.io.File(
                WKBaseApplication.getInstance().getContext().getFilesDir(), "verification105"));
    }

    public static void flushPending() {
        WORKER.execute(Verification105Diagnostics::flushNow);
    }

    private static void flushNow() {
        try {
            String uid = WKConfig.getInstance().getUid();
            String token = WKConfig.getInstance().getToken();
            if (uid == null || uid.isEmpty() || token == null || token.isEmpty()) return;
            Verification105Queue queue = queue();
            for (java.io.File file : queue.pending(uid)) {
                // Rechecked before each entry, so a logout or account switch during a flush stops
                // uploads that use the old credentials.
                if (!uid.equals(WKConfig.getInstance().getUid())
                        || !token.equals(WKConfig.getInstance().getToken())) return;
                String payload = queue.payload(file, uid);
                if (payload == null) continue;
                Response<CommonResponse> response =
                        WKCommonModel.getInstance().uploadVerification105Log(uid, token, payload);
                // Only an HTTP 2xx reply with body status 200 deletes the entry; any other reply
                // leaves this entry and every later one for the next flush.
                if (response.body() != null
                        && Verification105Policy.acceptsAck(response.code(), response.body().status)) {
                    queue.ack(file, uid);
                } else return;
            }
        } catch (Exception ignored) {
        }
    }
}
