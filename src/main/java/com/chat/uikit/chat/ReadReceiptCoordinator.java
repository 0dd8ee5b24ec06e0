/*
 * Takes pending receipt IDs for one channel from the outbox and sends them in batches of at most
 * 200, one batch at a time. Each send gets a new generation number. Only the callback matching the
 * current generation, while a send is in flight, may acknowledge its batch and, on success, start
 * the next one.
 */
package com.chat.uikit.chat;

import java.util.Collections;
import java.util.List;

/** Serializes receipt sends for one conversation and reconciles each submission generation. */
final class ReadReceiptCoordinator {
    private static final int MAX_BATCH_SIZE = 200;

    interface Sender {
        void send(List<String> messageIds, Completion completion);
    }

    interface Completion {
        void complete(boolean success);
    }

    private final ReadReceiptOutbox outbox;
    private final String channelId;
    private final byte channelType;
    private boolean inFlight;
    private long activeGeneration;

    ReadReceiptCoordinator(ReadReceiptOutbox outbox, String channelId, byte channelType) {
        this.outbox = outbox;
        this.channelId = channelId;
        this.channelType = channelType;
    }

    synchronized void enqueue(String messageId) {
        outbox.enqueue(channelId, channelType, messageId);
    }

    synchronized void flush(Sender sender) {
        if (sender == null || inFlight) {
            return;
        }
        List<String> pending = outbox.snapshot(channelId, channelType);
        if (pending.isEmpty()) {
            return;
        }
        // The batch is a read-only view over a fresh snapshot copy, so later outbox changes do not
        // alter what gets acknowledged.
        List<String> batch = Collections.unmodifiableList(pending.subList(
                0, Math.min(MAX_BATCH_SIZE, pending.size())));
        long generation = activeGeneration + 1;
        activeGeneration = generation;
        inFlight = true;
        sender.send(batch, success -> finish(generation, batch, success, sender));
    }

    private synchronized void finish(long generation, List<String> batch, boolean success,
                                     Sender sender) {
        if (!inFlight || generation != activeGeneration) {
            return; // late callback from a rejected/replaced transmission must not change state
        }
        if (success) {
            outbox.acknowledge(channelId, channelType, batch);
        }
        // A failed send only clears the in-flight flag; its IDs stay in the outbox for a later
        // flush to retry.
        inFlight = false;
        if (success) {
            flush(sender);
        }
    }
}
