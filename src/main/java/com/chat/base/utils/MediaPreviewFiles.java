/*
 * Hands out random tokens for temporary preview files in a feed-save directory, so that each file
 * can be claimed once and then deleted. register checks the file's canonical name and parent
 * folder, then maps a fresh UUID token to it. claim returns the file only on the first claim made
 * before release, and release drops the token and deletes the file. cleanupOrphans deletes
 * matching files in the directory that no live token tracks.
 */
package com.chat.base.utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaPreviewFiles {
    private MediaPreviewFiles() {
    }

    /**
     * The map is shared across threads and maps each token to one entry; the per-entry flags are
     * guarded by synchronizing on the entry itself.
     */
    private static final ConcurrentHashMap<String, Entry> FILES = new ConcurrentHashMap<>();
    /**
     * The name must be 36 hex-or-dash characters, the shape of a UUID string, followed by
     * .download.
     */
    private static final String NAME = "[0-9a-fA-F-]{36}\\.download";

    private static final class Entry {
        final File file;
        boolean claimed;
        boolean released;

        Entry(File file) {
            this.file = file;
        }
    }

    public static String register(File file) {
        try {
            File canonical = file.getCanonicalFile();
            if (!canonical.getName().matches(NAME)
                    || !"feed-save".equals(canonical.getParentFile().getName())) {
                throw new IllegalArgumentException("only allocated feed temporary files may be registered");
            }
            String token = UUID.randomUUID().toString();
            FILES.put(token, new Entry(canonical));
            return token;
        } catch (IOException error) {
            throw new IllegalArgumentException("invalid preview file", error);
        }
    }

    public static File claim(String token) {
        Entry entry = token == null ? null : FILES.get(token);
        if (entry == null) return null;
        synchronized (entry) {
            if (entry.claimed || entry.released) return null;
            entry.claimed = true;
            return entry.file;
        }
    }

    public static void release(String token) {
        // Removing the entry before locking means a later claim finds nothing; the released flag
        // covers a claim that fetched the entry before it was removed.
        Entry entry = token == null ? null : FILES.remove(token);
        if (entry == null) return;
        synchronized (entry) {
            entry.released = true;
            entry.file.delete();
        }
    }

    public static boolean isTracked(File file) {
        File canonical;
        try {
            canonical = file.getCanonicalFile();
        } catch (IOException error) {
            return false;
        }
        for (Entry entry : FILES.values()) {
            if (entry.file.equals(canonical)) return true;
        }
        return false;
    }

    public static void cleanupOrphans(File directory) {
        try {
            File root = directory.getCanonicalFile();
            if (!"feed-save".equals(root.getName())) return;
            File[] files = root.listFiles();
            if (files == null) return;
            for (File file : files) {
                if (file.isFile()
                        && file.getName().matches(NAME)
                        && root.equals(file.getCanonicalFile().getParentFile())
                        && !isTracked(file)) {
                    file.delete();
                }
            }
        } catch (IOException ignored) {
        }
    }
}
