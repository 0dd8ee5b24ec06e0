/*
 * Connects to a WebSocket origin through a short-lived copy of one shared OkHttp client and blocks
 * the caller until the handshake ends or the timeout passes. open returns a wrapper only when
 * onOpen fired; otherwise it cancels the socket and throws. Incoming text goes to the Receiver,
 * and a single end-of-life callback covers both a remote close and a failure. probe reuses open
 * with no-op callbacks and a 5 s limit, then closes the socket at once.
 */
package com.lorvevan.wukongim.message;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The WebSocket route of WKConnection (okhttp): each text message is one frame of the wire format
 * described there. OkHttp pings every 30 s and fails a link whose pongs stop.
 */
public final class WssConnection {
    /**
     * Called on OkHttp's reader thread for each text message; WKConnection passes its frame
     * handler here.
     */
    interface Receiver {
        void onText(String text);
    }

    private static final int PROBE_TIMEOUT_MS = 5_000;
    /**
     * Each call to open derives its client from this one with newBuilder, so every socket keeps
     * the 30 s ping interval and only the connect timeout differs.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build();

    private final WebSocket webSocket;

    private WssConnection(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    /** True when a WebSocket handshake with origin completes within 5 s. */
    public static boolean probe(String origin) {
        try {
            // A malformed origin makes Request.Builder.url throw IllegalArgumentException, which
            // counts as an unreachable route rather than an error.
            open(origin, PROBE_TIMEOUT_MS, text -> { }, () -> { }).close();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Opens origin and waits for the handshake; closed runs once when an opened socket fails or
     * closes.
     */
    static WssConnection open(String origin, int timeoutMs, Receiver receiver, Runnable closed)
            throws IOException {
        // The latch is released by either onOpen or onFailure; opened tells the waiting caller
        // which of the two happened.
        CountDownLatch handshake = new CountDownLatch(1);
        AtomicBoolean opened = new AtomicBoolean();
        // Guards closed so it runs once even when onClosing and onFailure both arrive for the same
        // socket.
        AtomicBoolean ended = new AtomicBoolean();
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        WebSocket webSocket = client.newWebSocket(new Request.Builder().url(origin).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        opened.set(true);
                        handshake.countDown();
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        receiver.onText(text);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        // Answers the peer's close with code 1000 to finish the closing handshake.
                        webSocket.close(1000, null);
                        end();
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        // Releasing the latch here wakes a caller whose handshake failed at once
                        // instead of after the full timeoutMs.
                        handshake.countDown();
                        end();
                    }

                    private void end() {
                        // A socket that never opened makes open throw instead, so closed is
                        // reserved for sockets already handed to the caller.
                        if (opened.get() && ended.compareAndSet(false, true)) closed.run();
                    }
                });
        try {
            // The await result is ignored because opened decides the outcome; an interrupt
            // restores the flag and falls through to the same check.
            handshake.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!opened.get()) {
            webSocket.cancel();
            throw new IOException("WebSocket handshake with " + origin + " failed");
        }
        return new WssConnection(webSocket);
    }

    boolean send(String text) {
        // OkHttp returns false when it will not queue the text, for example once the socket is
        // closing; WsLink treats that as a failed write.
        return webSocket.send(text);
    }

    void close() {
        webSocket.close(1000, null);
    }
}
