/*
 * Keeps the newest 100 event lines in memory, mirrored to events.ndjson in a media_diagnostics
 * folder under the app files directory. get builds one shared instance by double-checked locking,
 * and the constructor loads the file. Each append trims the queue and rewrites the whole file
 * through a temporary file and a rename. exportSanitizedReport writes the app version, the device
 * model and the kept events to a text file in the cache directory. The test instance has no file,
 * so it loads and writes nothing.
 */
package com.chat.base.media;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Persists only sanitised, newline-delimited JSON events in application-private storage. */
public final class MediaTraceStore {
    private static final int MAX_EVENTS = 100;
    /**
     * This field is volatile so that the double-checked read in get sees a fully built instance.
     */
    private static volatile MediaTraceStore instance;

    private final Context appContext;
    private final File eventFile;
    private final ArrayDeque<String> events = new ArrayDeque<>();

    private MediaTraceStore(Context context, File file) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.eventFile = file;
        loadExisting();
    }

    public static MediaTraceStore get(Context context) {
        // The first caller's context fixes the file and must be non-null; contexts passed on later
        // calls are ignored.
        if (instance == null) {
            synchronized (MediaTraceStore.class) {
                if (instance == null) {
                    File directory = new File(context.getFilesDir(), "media_diagnostics");
                    instance = new MediaTraceStore(context,
                            new File(directory, "events.ndjson"));
                }
            }
        }
        return instance;
    }

    public static MediaTraceStore inMemoryForTest() {
        return new MediaTraceStore(null, null);
    }

    public synchronized void append(String json) throws IOException {
        if (json == null || json.trim().isEmpty()) return;
        // Line breaks become spaces because the file holds exactly one event per line.
        events.addLast(json.replace('\r', ' ').replace('\n', ' '));
        while (events.size() > MAX_EVENTS) events.removeFirst();
        // If persist throws, the event stays in memory and the caller receives the IOException.
        persist();
    }

    /** Appends an event, ignoring storage failures. */
    public synchronized void appendQuietly(String json) {
        try {
            append(json);
        } catch (Exception ignored) {
        }
    }

    public synchronized List<String> latest(int limit) {
        if (limit <= 0 || events.isEmpty()) return Collections.emptyList();
        List<String> snapshot = new ArrayList<>(events);
        // Limits above 100 are clamped. A limit of 10 over 100 events starts at index 90 and
        // returns the newest 10 in order.
        int start = Math.max(0, snapshot.size() - Math.min(limit, MAX_EVENTS));
        return new ArrayList<>(snapshot.subList(start, snapshot.size()));
    }

    /**
     * Overwrites the same report file on every call. The lock is held while writing, so appends
     * wait until the report is done.
     */
    public synchronized File exportSanitizedReport(Context context) throws IOException {
        Context target = context.getApplicationContext();
        File directory = new File(target.getCacheDir(), "media_diagnostics");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Unable to create diagnostics directory");
        }
        File report = new File(directory, "media-upload-diagnostics.txt");
        PackageInfo packageInfo = null;
        try {
            packageInfo = target.getPackageManager().getPackageInfo(target.getPackageName(), 0);
        } catch (Exception ignored) {
            // The diagnostic report is still useful without optional host metadata.
        }
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(report, false), StandardCharsets.UTF_8))) {
            writer.write("version_name=" + (packageInfo == null ? "" : packageInfo.versionName));
            writer.newLine();
            writer.write("version_code=" + (packageInfo == null ? "" : packageInfo.getLongVersionCode()));
            writer.newLine();
            writer.write("device_model=" + Build.MODEL);
            writer.newLine();
            for (String event : latest(MAX_EVENTS)) {
                writer.write(event);
                writer.newLine();
            }
        }
        return report;
    }

    private void loadExisting() {
        if (eventFile == null || !eventFile.isFile()) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(eventFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped and the queue is trimmed while loading, so a longer file
                // keeps only its last 100 lines.
                if (!line.trim().isEmpty()) events.addLast(line);
                while (events.size() > MAX_EVENTS) events.removeFirst();
            }
        } catch (Exception ignored) {
            // Any read error discards everything loaded so far, so the store starts empty.
            events.clear();
        }
    }

    private void persist() throws IOException {
        if (eventFile == null) return;
        File parent = eventFile.getParentFile();
        if (parent == null || !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Unable to create diagnostics directory");
        }
        // Writing to a temporary file first means a failed write leaves the previous event file
        // intact.
        File temporary = new File(parent, eventFile.getName() + ".tmp");
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(temporary, false), StandardCharsets.UTF_8))) {
            for (String event : events) {
                writer.write(event);
                writer.newLine();
            }
        }
        if (!temporary.renameTo(eventFile)) {
            // If the rename cannot replace an existing file, the old file is deleted and the
            // rename is retried.
            if (eventFile.exists() && !eventFile.delete()) {
                throw new IOException("Unable to replace diagnostics file");
            }
            if (!temporary.renameTo(eventFile)) {
                throw new IOException("Unable to commit diagnostics file");
            }
        }
    }
}
