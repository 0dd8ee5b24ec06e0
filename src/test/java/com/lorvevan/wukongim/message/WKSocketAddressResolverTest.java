/*
 * Checks WKSocketAddressResolver.resolve, which takes a host, a time limit, an executor and a
 * lookup function. A literal address comes back without a lookup, and a lookup slower than the
 * limit ends in SocketTimeoutException. A task the executor won't take ends in an IOException, and
 * errors from the lookup itself come through unchanged.
 */
package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class WKSocketAddressResolverTest {
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * At most two threads and a SynchronousQueue that holds nothing, so a third task while two run
     * is rejected by the pool, which resolve reports as "DNS workers unavailable".
     */
    private final ExecutorService workers = new ThreadPoolExecutor(0, 2, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    /**
     * Holds its worker until release is counted down, then resolves to loopback.
     */
    private final WKSocketAddressResolver.Lookup blocking = host -> {
        try {
            release.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return InetAddress.getLoopbackAddress();
    };

    @After
    public void tearDown() {
        // Releasing first lets blocked lookups finish; shutdownNow then stops the threads.
        release.countDown();
        workers.shutdownNow();
    }

    @Test
    public void literalAddressNeedsNoLookup() throws IOException {
        assertEquals("127.0.0.1", WKSocketAddressResolver.resolve("127.0.0.1", 10, workers, host -> {
            throw new AssertionError("looked up");
        }).getHostAddress());
    }

    @Test
    public void slowLookupTimesOut() {
        assertThrows(SocketTimeoutException.class,
                () -> WKSocketAddressResolver.resolve("im.example", 50, workers, blocking));
    }

    @Test
    public void thirdConcurrentLookupIsRefused() throws Exception {
        Thread first = new Thread(() -> resolveQuietly());
        Thread second = new Thread(() -> resolveQuietly());
        first.start();
        second.start();
        while (((ThreadPoolExecutor) workers).getActiveCount() < 2) Thread.sleep(5);
        IOException refused = assertThrows(IOException.class,
                () -> WKSocketAddressResolver.resolve("im.example", 5_000, workers, blocking));
        assertEquals("DNS workers unavailable", refused.getMessage());
        release.countDown();
        first.join();
        second.join();
    }

    @Test
    public void lookupErrorPassesThrough() {
        assertThrows(UnknownHostException.class, () -> WKSocketAddressResolver.resolve(
                "nowhere.example", 1_000, workers, host -> {
                    throw new UnknownHostException(host);
                }));
    }

    private void resolveQuietly() {
        try {
            WKSocketAddressResolver.resolve("im.example", 5_000, workers, blocking);
        } catch (IOException ignored) {
            // Only the occupation of the workers matters here.
        }
    }
}
