/*
 * Picks which crash-*.log files to upload and reads the end of each one. pendingLogs returns up to
 * maxFiles files, oldest first, and readTail returns at most the last maxBytes of a file as UTF-8
 * text.
 */
package com.chat.base.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class CrashLogUploadPolicy {
    private CrashLogUploadPolicy() {
    }

    public static List<File> pendingLogs(File directory, int maxFiles) {
        ArrayList<File> logs = new ArrayList<>();
        if (directory == null || maxFiles <= 0) return logs;
        File[] files = directory.listFiles(file -> file.isFile()
                && file.getName().startsWith("crash-")
                && file.getName().endsWith(".log"));
        if (files == null || files.length == 0) return logs;
        // Sorting by modification time, with the name as tie-breaker, gives a stable oldest-first
        // order; with maxFiles 2 and three logs, the two oldest are kept.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (File file : files) {
            if (logs.size() >= maxFiles) break;
            logs.add(file);
        }
        return logs;
    }

    public static String readTail(File file, int maxBytes) throws IOException {
        if (file == null || !file.isFile() || maxBytes <= 0) return "";
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long length = input.length();
            // The cast is exact because the result never exceeds maxBytes, which is an int; a
            // 5000-byte file with maxBytes 1024 seeks to 3976 and reads 1024 bytes.
            int size = (int) Math.min(length, maxBytes);
            byte[] buffer = new byte[size];
            input.seek(length - size);
            input.readFully(buffer);
            return new String(buffer, StandardCharsets.UTF_8);
        }
    }
}
