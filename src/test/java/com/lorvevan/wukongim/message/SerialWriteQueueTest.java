/*
 * Tests SerialWriteQueue, which passes items to its sender one at a time and hands over the next
 * only after the current write reports success. A failure drops every queued item and calls the
 * failure callback a single time. Reset makes completions still outstanding do nothing, and a
 * sender that returns false counts as a failed write.
 */
package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SerialWriteQueueTest {
    private final List<String> written = new ArrayList<>();
    private final List<SerialWriteQueue.Completion> pending = new ArrayList<>();
    private final AtomicInteger failures = new AtomicInteger();
    /**
     * The sender records each item and keeps its completion, so each test chooses when and how a
     * write finishes; returning true accepts the write.
     */
    private final SerialWriteQueue<String> queue = new SerialWriteQueue<>((item, completion) -> {
        written.add(item);
        pending.add(completion);
        return true;
    }, failures::incrementAndGet);

    @Test
    public void headStaysUntilItsWriteSucceeds() {
        queue.enqueue("a");
        queue.enqueue("b");
        assertEquals(List.of("a"), written);
        pending.get(0).success();
        assertEquals(List.of("a", "b"), written);
        // A second completion of the finished write changes nothing.
        pending.get(0).success();
        assertEquals(2, written.size());
    }

    @Test
    public void failureDropsEverythingPendingOnce() {
        queue.enqueue("a");
        queue.enqueue("b");
        pending.get(0).failure();
        pending.get(0).failure();
        assertEquals(1, failures.get());
        queue.enqueue("c");
        // b was dropped with the failure, so c goes out straight after a.
        assertEquals(List.of("a", "c"), written);
    }

    @Test
    public void resetTurnsALateCompletionIntoANoOp() {
        queue.enqueue("a");
        queue.reset();
        pending.get(0).failure();
        assertEquals(0, failures.get());
        queue.enqueue("b");
        assertEquals(List.of("a", "b"), written);
    }

    @Test
    public void senderRefusingCountsAsFailure() {
        SerialWriteQueue<String> refusing = new SerialWriteQueue<>((item, completion) -> false,
                failures::incrementAndGet);
        refusing.enqueue("a");
        assertEquals(1, failures.get());
    }
}
