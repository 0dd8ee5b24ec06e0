/*
 * Sends queued items through a Sender one at a time: the next write starts only after the previous
 * one reports success. A failed write discards everything pending and calls the failure listener.
 * A generation counter, raised by reset and by failure, makes completions from older writes do
 * nothing. State changes happen under the object's monitor, while the Sender and the listener are
 * called outside it.
 */
package com.lorvevan.wukongim.message;

import java.util.ArrayDeque;
import java.util.Deque;

final class SerialWriteQueue<T> {
    interface Completion {
        void success();
        void failure();
    }

    interface Sender<T> {
        boolean write(T item, Completion completion);
    }

    private final Deque<T> queue = new ArrayDeque<>();
    private final Sender<T> sender;
    private final Runnable failureListener;
    private boolean inFlight;
    private long generation;

    SerialWriteQueue(Sender<T> sender, Runnable failureListener) {
        this.sender = sender;
        this.failureListener = failureListener;
    }

    void enqueue(T item) {
        if (item == null) return;
        synchronized (this) { queue.offer(item); }
        drain();
    }

    synchronized void reset() {
        queue.clear();
        inFlight = false;
        generation++;
    }

    private void drain() {
        final T item;
        final long writeGeneration;
        synchronized (this) {
            if (inFlight || queue.isEmpty()) return;
            // Peek, not poll: the item stays at the head until its success arrives, and written
            // checks that it is still there.
            item = queue.peek();
            writeGeneration = generation;
            inFlight = true;
        }
        Completion completion = new Completion() {
            @Override public void success() { written(writeGeneration, item); }
            @Override public void failure() { failed(writeGeneration); }
        };
        // A false return counts as an immediate failure.
        if (!sender.write(item, completion)) failed(writeGeneration);
    }

    private void written(long writeGeneration, T item) {
        synchronized (this) {
            // Ignore completions from a write that was superseded by a reset or failure.
            if (!inFlight || writeGeneration != generation || queue.peek() != item) return;
            queue.poll();
            inFlight = false;
        }
        drain();
    }

    private void failed(long writeGeneration) {
        synchronized (this) {
            if (!inFlight || writeGeneration != generation) return;
            // Failure drops every pending item, not just the one being written.
            queue.clear();
            inFlight = false;
            generation++;
        }
        failureListener.run();
    }
}
