/*
 * Drives a coordinator with a map-backed outbox and a sender that only records each batch and
 * keeps its completion. The test then completes sends by hand to act as the server's reply, and
 * checks the batches, their order and the stored string.
 */
package com.chat.uikit.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Receipt batching: at most 200 ids a send, one send at a time, kept until the server takes them. */
public class ReadReceiptCoordinatorTest {
    private final Map<String, String> store = new HashMap<>();
    /**
     * Backing the outbox with a plain map lets a test read the raw persisted value.
     */
    private final ReadReceiptOutbox outbox = new ReadReceiptOutbox(new ReadReceiptOutbox.Store() {
        @Override
        public String get(String key) {
            return store.get(key);
        }

        @Override
        public void put(String key, String value) {
            store.put(key, value);
        }

        @Override
        public void remove(String key) {
            store.remove(key);
        }
    });
    private final List<List<String>> sent = new ArrayList<>();
    private final List<ReadReceiptCoordinator.Completion> pending = new ArrayList<>();
    private final ReadReceiptCoordinator.Sender sender = (ids, completion) -> {
        sent.add(ids);
        pending.add(completion);
    };

    @Test
    public void sendsInBatchesOneAtATimeAndDrainsAfterSuccess() {
        ReadReceiptCoordinator coordinator = new ReadReceiptCoordinator(outbox, "c:1", (byte) 1);
        for (int i = 0; i < 250; i++) coordinator.enqueue("m" + i);
        coordinator.flush(sender);
        // The second flush comes while the first batch is unanswered and sends nothing.
        coordinator.flush(sender);
        assertEquals(1, sent.size());
        assertEquals(200, sent.get(0).size());
        // A successful completion sends the remaining 50 ids, starting at m200, without another
        // flush.
        pending.get(0).complete(true);
        assertEquals(2, sent.size());
        assertEquals(50, sent.get(1).size());
        assertEquals("m200", sent.get(1).get(0));
        pending.get(1).complete(true);
        assertTrue(outbox.snapshot("c:1", (byte) 1).isEmpty());
    }

    @Test
    public void aFailedSendKeepsItsIdsForTheNextFlush() {
        ReadReceiptCoordinator coordinator = new ReadReceiptCoordinator(outbox, "c", (byte) 2);
        coordinator.enqueue("a");
        coordinator.enqueue("b:c");
        coordinator.flush(sender);
        pending.get(0).complete(false);
        // A second completion after the failure starts no new send, so only one batch exists.
        pending.get(0).complete(true);
        assertEquals(1, sent.size());
        // The key is the channel type then the channel id. Each id is stored as its length, a
        // colon, then the id, giving "1:a" followed by "3:b:c", so an id that holds a colon is
        // kept whole.
        assertEquals("1:a3:b:c", store.get("2:c"));
        coordinator.flush(sender);
        assertEquals(List.of("a", "b:c"), sent.get(1));
    }
}
