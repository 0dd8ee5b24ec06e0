/*
 * Remembers recently marked room names for up to two minutes and at most 64 at a time, all under
 * one lock; the one-argument methods read SystemClock.elapsedRealtime and the two-argument ones
 * take the time from the caller.
 */
package cn.telrenix.im.livekit;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class IncomingCallTerminals {
    private static final int LIMIT = 64;
    private static final long TTL_MS = 120_000L;
    private final LinkedHashMap<String, Long> rooms = new LinkedHashMap<>();

    synchronized void mark(String room) {
        mark(room, SystemClock.elapsedRealtime());
    }

    synchronized boolean contains(String room) {
        return contains(room, SystemClock.elapsedRealtime());
    }

    synchronized void mark(String room, long now) {
        // Null or blank names are never stored, so contains stays false for them.
        if (room == null || room.trim().isEmpty()) return;
        prune(now);
        // Removing first moves an existing room to the newest end, since put alone would keep its
        // old place in insertion order.
        rooms.remove(room);
        rooms.put(room, now);
        // Evicts from the oldest end until 64 entries remain.
        while (rooms.size() > LIMIT) {
            rooms.remove(rooms.keySet().iterator().next());
        }
    }

    synchronized boolean contains(String room, long now) {
        prune(now);
        return room != null && rooms.containsKey(room);
    }

    private void prune(long now) {
        Iterator<Map.Entry<String, Long>> it = rooms.entrySet().iterator();
        while (it.hasNext()) {
            long age = now - it.next().getValue();
            // An age below zero, from a time earlier than the mark, also drops the entry; marked
            // at 1000 and checked at 121000 gives age 120000, which is expired.
            if (age < 0 || age >= TTL_MS) it.remove();
        }
    }
}
