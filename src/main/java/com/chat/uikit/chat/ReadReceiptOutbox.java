/*
 * Keeps each channel's unsent read-receipt message IDs as one encoded string in a store, keyed by
 * channel type and ID. Every change reads the current list through snapshot, edits an
 * insertion-ordered set, and writes it back, removing the key once the set is empty. The methods
 * are synchronized, so these read-modify-write steps do not interleave on one outbox.
 */
package com.chat.uikit.chat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pending-receipt ledger backed by a key-value store. It collapses duplicate message IDs while
 * keeping distinct ones until a submission is acknowledged.
 */
final class ReadReceiptOutbox {
    interface Store {
        String get(String key);
        void put(String key, String value);
        void remove(String key);
    }

    private final Store store;

    ReadReceiptOutbox(Store store) {
        if (store == null) throw new IllegalArgumentException("store == null");
        this.store = store;
    }

    synchronized void enqueue(String channelId, byte channelType, String messageId) {
        if (isBlank(channelId) || isBlank(messageId)) return;
        Set<String> pending = new LinkedHashSet<>(snapshot(channelId, channelType));
        // Writes only when the ID is new, so repeated enqueues of one ID cost no store write.
        if (pending.add(messageId)) persist(channelId, channelType, pending);
    }

    synchronized List<String> snapshot(String channelId, byte channelType) {
        if (isBlank(channelId)) return new ArrayList<>();
        return new ArrayList<>(decode(store.get(key(channelId, channelType))));
    }

    synchronized void acknowledge(String channelId, byte channelType, List<String> submitted) {
        if (isBlank(channelId) || submitted == null || submitted.isEmpty()) return;
        Set<String> pending = new LinkedHashSet<>(snapshot(channelId, channelType));
        // IDs enqueued after the batch was taken are not in submitted, so they survive
        // acknowledgment.
        pending.removeAll(submitted);
        persist(channelId, channelType, pending);
    }

    private void persist(String channelId, byte channelType, Set<String> pending) {
        String key = key(channelId, channelType);
        if (pending.isEmpty()) store.remove(key);
        else store.put(key, encode(pending));
    }

    private static String key(String channelId, byte channelType) {
        // Channel type 2 and ID "abc" give the key "2:abc".
        return (int) channelType + ":" + channelId;
    }

    private static boolean isBlank(String value) { return value == null || value.trim().isEmpty(); }

    /** Length-prefixed encoding: each ID is written as "length:id". */
    private static String encode(Set<String> values) {
        StringBuilder encoded = new StringBuilder();
        for (String value : values) {
            // Prefixing each ID with its length lets IDs contain colons; "a:b" is written as
            // "3:a:b".
            encoded.append(value.length()).append(':').append(value);
        }
        return encoded.toString();
    }

    /** Parses the length-prefixed encoding; any malformed input yields an empty set. */
    private static Set<String> decode(String raw) {
        Set<String> values = new LinkedHashSet<>();
        if (raw == null || raw.isEmpty()) return values;
        int offset = 0;
        while (offset < raw.length()) {
            int separator = raw.indexOf(':', offset);
            // A colon right at offset, or no colon at all, means there are no length digits, so
            // the whole value is discarded.
            if (separator <= offset) return new LinkedHashSet<>();
            int length;
            try {
                length = Integer.parseInt(raw.substring(offset, separator));
            } catch (NumberFormatException ignored) {
                return new LinkedHashSet<>();
            }
            int start = separator + 1;
            int end = start + length;
            // Tracing "3:a:b1:c": length 3 reads "a:b" and ends at 5, then length 1 reads "c". A
            // zero or negative length, or one running past the end, rejects everything.
            if (length <= 0 || end > raw.length()) return new LinkedHashSet<>();
            String value = raw.substring(start, end);
            if (!isBlank(value)) values.add(value);
            offset = end;
        }
        return values;
    }
}
