/*
 * Records crashes to files when they happen and sends them later. install wraps the default
 * uncaught-exception handler, so a crash tries to write one file before the earlier handler runs.
 * upload turns the files into diagnostics lines. The files persist across launches until an upload
 * is accepted, so the filesystem is the only state the two methods share.
 */
package com.chat.base.utils;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.common.WKCommonModel;
import com.chat.base.config.WKConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * Writes an uncaught crash to filesDir/crash-logs/crash-{time}.log and uploads the pending logs of
 * a signed-in user as one diagnostics JSON line each; a log is deleted once its upload is accepted.
 */
public final class CrashLogReporter {
    private static final int MAX_FILES = 4;
    private static final int MAX_BYTES = 16 * 1024;

    private CrashLogReporter() {
    }

    private static File directory(Context context) {
        return new File(context.getFilesDir(), "crash-logs");
    }

    public static void install(Context context) {
        // The directory is resolved once at install, so the handler does not touch the context
        // during a crash.
        File directory = directory(context);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            directory.mkdirs();
            try (PrintStream out = new PrintStream(new FileOutputStream(
                    new File(directory, "crash-" + System.currentTimeMillis() + ".log")))) {
                out.println(thread.getName());
                error.printStackTrace(out);
            } catch (Exception ignored) {
            }
            // Chaining preserves the earlier handler's behaviour, and because write failures are
            // ignored, this call is still reached.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    public static void upload(Context context) {
        String uid = WKConfig.getInstance().getUid();
        String token = WKConfig.getInstance().getToken();
        // Both a user id and a token are needed; without either, the logs wait for a later call.
        if (uid == null || uid.isEmpty() || token == null || token.isEmpty()) return;
        List<File> logs = CrashLogUploadPolicy.pendingLogs(directory(context), MAX_FILES);
        for (File log : logs) {
            try {
                JSONObject line = new JSONObject();
                line.put("event", "crash");
                line.put("file", log.getName());
                line.put("log", CrashLogUploadPolicy.readTail(log, MAX_BYTES));
                WKCommonModel.getInstance().uploadCustomerDiagnostics(uid, token, line.toJSONString(), accepted -> {
                    // A rejected upload keeps the file, so a later call sends it again; an error
                    // on one log skips only that log.
                    if (accepted) log.delete();
                });
            } catch (Exception ignored) {
            }
        }
    }
}
