/*
 * Holds one send-state entry per chat in a single process-wide instance and tells registered
 * listeners after each change. A send normally goes through beginSubmit, then markAccepted once a
 * gift id is known, or markUnconfirmed when the outcome is unknown; clear removes the entry. The
 * progress label and the retry button are both derived from the phase and the time since the entry
 * started.
 */
package cn.telrenix.im.crystalgift.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Process-wide outcome for a crystal-red-packet send request. */
public final class CrystalGiftSendTracker {
    public static final int PHASE_IDLE = 0;
    public static final int PHASE_SUBMITTING = 1;
    public static final int PHASE_ACCEPTED = 2;
    public static final int PHASE_UNCONFIRMED = 3;

    public static final long UNCONFIRMED_MS = 60_000L;
    public static final long WAITING_HINT_MS = 15_000L;
    public static final String TEXT_SENDING = "发送中… ";
    public static final String TEXT_WAITING = "仍在处理中 ";
    public static final String TEXT_RETRY = "结果待确认，点此重试";

    /**
     * The instance is created by class initialisation on the first call to getInstance.
     */
    private static class Holder {
        private static final CrystalGiftSendTracker INSTANCE = new CrystalGiftSendTracker();
    }

    /**
     * requestId and startedAt are fixed when the entry is created; phase and giftId change as the
     * send moves on.
     */
    private static final class Entry {
        private final String requestId;
        private final long startedAt;
        private int phase;
        private String giftId;

        private Entry(String requestId, long startedAt, int phase, String giftId) {
            this.requestId = requestId;
            this.startedAt = startedAt;
            this.phase = phase;
            this.giftId = giftId;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    private CrystalGiftSendTracker() {}

    public static CrystalGiftSendTracker getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Channel type 2 and chat "abc" give "2:abc". A null chat id counts as empty, so it shares the
     * key "2:".
     */
    public static String key(String chatId, int channelType) {
        return channelType + ":" + (chatId == null ? "" : chatId);
    }

    public void addListener(Runnable listener) {
        // Null and duplicate listeners are ignored, so registering the same listener twice still
        // runs it once per change.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void notifyChanged() {
        // Iterating over a copy lets a listener add or remove listeners while the notification is
        // running, without a ConcurrentModificationException.
        List<Runnable> snapshot = new ArrayList<>(listeners);
        for (Runnable r : snapshot) r.run();
    }

    public void beginSubmit(String chatId, int channelType, String clientMsgNo) {
        // Replaces any earlier entry for this chat, which restarts its clock.
        entries.put(key(chatId, channelType),
                new Entry(clientMsgNo, System.currentTimeMillis(), PHASE_SUBMITTING, null));
        notifyChanged();
    }

    public void seedUnconfirmed(String chatId, int channelType, String clientMsgNo) {
        String k = key(chatId, channelType);
        Entry existing = entries.get(k);
        // No method here ever sets the idle phase on a stored entry, so in practice any existing
        // entry blocks the seed.
        if (existing != null && existing.phase != PHASE_IDLE) return;
        // Backdating by UNCONFIRMED_MS makes elapsed start at 60 s, as if the one-minute wait had
        // already passed.
        long old = System.currentTimeMillis() - UNCONFIRMED_MS;
        entries.put(k, new Entry(clientMsgNo, old, PHASE_UNCONFIRMED, null));
        notifyChanged();
    }

    public void markAccepted(String chatId, int channelType, String giftId) {
        String k = key(chatId, channelType);
        Entry e = entries.get(k);
        // With no prior entry, an accepted entry is created with no request id and starts timing
        // now.
        if (e == null) {
            e = new Entry(null, System.currentTimeMillis(), PHASE_ACCEPTED, giftId);
            entries.put(k, e);
        } else {
            e.phase = PHASE_ACCEPTED;
            // A null or empty gift id keeps the one already stored.
            if (giftId != null && !giftId.isEmpty()) e.giftId = giftId;
        }
        notifyChanged();
    }

    public void markUnconfirmed(String chatId, int channelType) {
        String k = key(chatId, channelType);
        Entry e = entries.get(k);
        if (e == null) {
            entries.put(k, new Entry(null, System.currentTimeMillis(), PHASE_UNCONFIRMED, null));
        } else {
            e.phase = PHASE_UNCONFIRMED;
        }
        notifyChanged();
    }

    public void clear(String chatId, int channelType) {
        // Listeners are notified only when an entry was actually removed.
        if (entries.remove(key(chatId, channelType)) != null) notifyChanged();
    }

    public boolean hasEntry(String chatId, int channelType) {
        return entries.containsKey(key(chatId, channelType));
    }

    public int phase(String chatId, int channelType) {
        Entry e = entries.get(key(chatId, channelType));
        return e == null ? PHASE_IDLE : e.phase;
    }

    public long elapsed(String chatId, int channelType) {
        Entry e = entries.get(key(chatId, channelType));
        // Clamped at zero, so a clock that moves backwards never gives a negative elapsed time.
        return e == null ? 0L : Math.max(0L, System.currentTimeMillis() - e.startedAt);
    }

    public long startedAt(String chatId, int channelType) {
        Entry e = entries.get(key(chatId, channelType));
        return e == null ? 0L : e.startedAt;
    }

    public String giftId(String chatId, int channelType) {
        Entry e = entries.get(key(chatId, channelType));
        return e == null ? null : e.giftId;
    }

    public String requestId(String chatId, int channelType) {
        Entry e = entries.get(key(chatId, channelType));
        return e == null ? null : e.requestId;
    }

    public String progressText(String chatId, int channelType) {
        return progressText(phase(chatId, channelType), elapsed(chatId, channelType));
    }

    public boolean retryVisible(String chatId, int channelType) {
        return retryVisible(phase(chatId, channelType), elapsed(chatId, channelType));
    }

    /**
     * The order of the checks matters. A submitting send shows "发送中… 8s" at 8 s, "仍在处理中 20s" at 20
     * s, and the retry text from 60 s on. An accepted send shows the counter until 60 s and then
     * returns null, which hides the label. The unconfirmed phase always shows the retry text,
     * whatever the time.
     */
    public static String progressText(int phase, long elapsedMs) {
        if (phase == PHASE_IDLE) return null;
        if (phase == PHASE_UNCONFIRMED) return TEXT_RETRY;
        if (phase == PHASE_ACCEPTED && elapsedMs >= UNCONFIRMED_MS) return null;
        if (phase == PHASE_SUBMITTING && elapsedMs >= UNCONFIRMED_MS) return TEXT_RETRY;
        String action = elapsedMs < WAITING_HINT_MS ? TEXT_SENDING : TEXT_WAITING;
        return action + seconds(elapsedMs) + "s";
    }

    public static boolean retryVisible(int phase, long elapsedMs) {
        // True in exactly the cases where progressText returns the retry text.
        return phase == PHASE_UNCONFIRMED
                || (phase == PHASE_SUBMITTING && elapsedMs >= UNCONFIRMED_MS);
    }

    public static long seconds(long elapsedMs) {
        // Truncates toward whole seconds, so 1999 ms gives 1 and any negative input gives 0.
        return Math.max(0L, elapsedMs) / 1000L;
    }

    /**
     * Clears the listeners as well as the entries.
     */
    public void resetForTest() {
        entries.clear();
        listeners.clear();
    }

    public List<String> keysForTest() {
        return Collections.unmodifiableList(new ArrayList<>(entries.keySet()));
    }
}
