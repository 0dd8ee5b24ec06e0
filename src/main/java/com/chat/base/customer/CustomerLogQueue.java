/*
 * Persists diagnostic lines as one JSON-lines file per account under a given directory. add
 * appends and trims, batch reads the oldest lines for upload, and acknowledge removes the uploaded
 * ones. Each method is synchronized and rewrites the whole file through a temp file and a .bak
 * copy, and read restores the .bak copy when the main file is missing.
 */
package com.chat.base.customer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class CustomerLogQueue {
    private final File directory;

    public CustomerLogQueue(File directory) {
        this.directory = directory;
    }

    // One file per account, named by the SHA-256 of the owner id.
    private File file(String owner) throws IOException {
        if (owner == null || owner.isEmpty()) throw new IOException("missing_owner");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(owner.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            int length = digest.length;
            // Hex-encodes the 32-byte digest into a 64-character file name.
            for (int i = 0; i < length; i++) key.append(String.format("%02x", digest[i]));
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("storage_unavailable");
            return new File(directory, key + ".jsonl");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private List<String> read(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        File backup = new File(file.getPath() + ".bak");
        // If only the .bak exists, a replace stopped between the two renames, so the backup is
        // moved back first.
        if (!file.exists() && backup.exists() && !backup.renameTo(file)) throw new IOException("storage_recover_failed");
        // A file over 256 KiB is treated as empty. At most 128 lines are read, skipping empty
        // lines and any longer than 2048 characters.
        if (!file.exists() || file.length() > 262144L) return lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && lines.size() < 128) {
                if (!line.isEmpty() && line.length() <= 2048) lines.add(line);
            }
        }
        return lines;
    }

    private void write(File file, List<String> lines) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            for (String line : lines) stream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            // Syncs the temp file to disk before it replaces the old one.
            stream.getFD().sync();
        }
        File backup = new File(file.getPath() + ".bak");
        if (backup.exists() && !backup.delete()) throw new IOException("storage_backup_failed");
        if (file.exists() && !file.renameTo(backup)) throw new IOException("storage_backup_failed");
        if (!temporary.renameTo(file)) {
            // On a failed swap, the old content is moved back from .bak before the error is
            // raised.
            backup.renameTo(file);
            throw new IOException("storage_replace_failed");
        }
        backup.delete();
    }

    public synchronized void add(String owner, String line) throws IOException {
        // Drops lines with line breaks or over 2048 characters, since each record must fit on one
        // line.
        if (line == null || line.length() > 2048
                || line.contains("\n") || line.contains("\r")) return;
        File file = file(owner);
        List<String> lines = read(file);
        lines.add(line);
        while (lines.size() > 128) lines.remove(0);
        write(file, lines);
        File[] accounts = directory.listFiles((dir, name) -> name.endsWith(".jsonl"));
        // Keeps at most four account files and deletes the least recently modified: with six
        // files, the two oldest go.
        if (accounts != null && accounts.length > 4) {
            Arrays.sort(accounts, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < accounts.length - 4; i++) {
                accounts[i].delete();
            }
        }
    }

    public synchronized List<String> batch(String owner) throws IOException {
        List<String> result = new ArrayList<>();
        int bytes = 0;
        for (String line : read(file(owner))) {
            bytes += line.getBytes(StandardCharsets.UTF_8).length + 1;
            // Counts each line's UTF-8 bytes plus one for its newline, and stops at 20 lines or
            // past 16384 bytes. With 900-byte lines the batch holds 18, since a 19th would reach
            // 17119.
            if (result.size() == 20
                    || bytes > 16384) break;
            result.add(line);
        }
        return result;
    }

    public synchronized void acknowledge(String owner, List<String> written) throws IOException {
        File file = file(owner);
        List<String> lines = read(file);
        // Removes every stored line equal to a sent one, so lines added during the upload stay
        // queued.
        lines.removeAll(written);
        write(file, lines);
    }
}
