/*
 * Stores small per-user JSON payloads as separate files in one directory, at most three at a time.
 * Each entry is written to a .tmp name, synced, then renamed to .json, so readers see only
 * complete entries. A file holds the uid, a newline, then the payload. pending lists one user's
 * entries, payload reads an entry back after checking its owner, and ack deletes it; corrupt
 * entries and leftover temporary files are deleted along the way.
 */
package com.chat.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Verification105Queue {
    private final File directory;

    public Verification105Queue(File directory) {
        this.directory = directory;
    }

    public synchronized File add(String uid, String payload) throws IOException {
        // The uid pattern allows no newline, so splitting on the first "\n" is unambiguous. An
        // invalid uid, a payload over 1024 chars or an entry over 2048 encoded bytes returns null
        // rather than throwing.
        if (uid == null || !uid.matches("[A-Za-z0-9_-]{0,128}") || payload.length() > 1024
                || (uid + "\n" + payload).getBytes(StandardCharsets.UTF_8).length > 2048) {
            return null;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("queue unavailable");
        }
        cleanTemporary();
        // The result is discarded; reading every entry deletes corrupt ones so they do not count
        // toward the limit below.
        pending("cleanup");
        // A fourth entry is refused with null rather than evicting an older one.
        if (files().length >= 3) return null;

        File temporary = new File(directory, UUID.randomUUID() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write((uid + "\n" + payload).getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        } catch (IOException error) {
            temporary.delete();
            throw error;
        }
        // Only the suffix changes, so the .json name keeps the random UUID.
        File target = new File(directory, temporary.getName().replace(".tmp", ".json"));
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("queue write failed");
        }
        return target;
    }

    private File[] files() {
        // Accepts only lowercase hex, matching UUID.toString, so stray files are ignored.
        File[] files = directory.listFiles((ignored, name) -> name.matches("[0-9a-f-]{36}\\.json"));
        return files == null ? new File[0] : files;
    }

    public synchronized List<File> pending(String uid) throws IOException {
        List<File> result = new ArrayList<>();
        if (uid == null || uid.isEmpty()) return result;
        cleanTemporary();
        for (File file : files()) {
            try {
                String[] entry = read(file);
                if (uid.equals(entry[0])) result.add(file);
            } catch (IOException corrupted) {
                // A file that fails to parse is deleted only if both its canonical and absolute
                // paths place it in this directory, so a linked path elsewhere is left alone.
                if (owned(file)) file.delete();
            }
        }
        return result;
    }

    public synchronized String payload(File file, String uid) throws IOException {
        String[] entry = read(file);
        return uid != null && !uid.isEmpty() && uid.equals(entry[0]) ? entry[1] : null;
    }

    public synchronized boolean ack(File file, String uid) throws IOException {
        // Re-reading confirms the file still parses and belongs to uid before it is deleted, so
        // another user's entry returns false and stays.
        return payload(file, uid) != null && file.delete();
    }

    private boolean owned(File file) throws IOException {
        return file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                && file.getAbsoluteFile().getParentFile().equals(directory.getAbsoluteFile());
    }

    private void cleanTemporary() throws IOException {
        File[] temporary =
                directory.listFiles((ignored, name) -> name.matches("[0-9a-f-]{36}\\.tmp"));
        if (temporary == null) return;
        for (File file : temporary) if (owned(file)) file.delete();
    }

    private String[] read(File file) throws IOException {
        // Rejects a file before opening it if it sits outside the directory once links are
        // resolved, is over 2048 bytes or has a non-queue name. The size is checked again while
        // reading because the file can grow.
        if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                || file.length() > 2048
                || !file.getName().matches("[0-9a-f-]{36}\\.json")) {
            throw new IOException("invalid queue entry");
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[512];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
                if (bytes.size() > 2048) throw new IOException("entry too large");
            }
            // A limit of 2 keeps any later newline inside the payload; u1\n{"a":1} splits into u1
            // and {"a":1}.
            String[] entry = bytes.toString("UTF-8").split("\n", 2);
            if (entry.length != 2
                    || !entry[0].matches("[A-Za-z0-9_-]{0,128}")
                    || entry[1].length() > 1024
                    || !entry[1].startsWith("{")
                    || !entry[1].endsWith("}")) {
                throw new IOException("invalid entry");
            }
            return entry;
        }
    }
}
