package com.lorvevan.wukongim.message;

import android.text.TextUtils;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKConnectStatus;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.interfaces.IGetIMAddressListener;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The IM connection: asks the app for the route (ConnectionManager's IGetIMAddressListener),
 * logs in with WKIM's uid and token, writes sends through a SerialWriteQueue, feeds what comes
 * back to the managers and reconnects after a drop until disconnect().
 *
 * <h3>Wire format</h3>
 * Every frame is one JSON object (UTF-8) whose "t" names it. Over TCP (address "host:port") each
 * frame is one line ending in '\n'; over WebSocket (address "ws://…" or "wss://…", see
 * WssConnection) each frame is one text message.
 * <pre>
 * client → server
 *   {"t":"auth","uid":U,"token":T,"last_seq":N}       first frame; N = highest message_seq stored
 *   {"t":"send","client_seq":S,"client_msg_no":C,"channel_id":ID,"channel_type":1|2,
 *    "receipt":0|1,"flame":0|1,"payload":P}           P = the content's JSON with its "type"
 *   {"t":"ping"}                                       every 30 s while logged in
 * server → client
 *   {"t":"connack","reason_code":1,"messages":[M…]}    1 = logged in; messages are those with
 *                                                      message_seq > last_seq, oldest first;
 *                                                      any other code refuses the token: the
 *                                                      client stops (status KICKED)
 *   {"t":"sendack","client_seq":S,"message_id":ID,"message_seq":N,"reason_code":1}
 *                                                      1 = stored and relayed, else refused
 *   {"t":"recv","message":M}                           a new or changed message
 *   {"t":"cmd","cmd":KEY,"param":{…}}                  a server command (CMDManager)
 *   {"t":"pong"}
 *   {"t":"disconnect","reason_code":R}                 the session ends for good (e.g. logged in
 *                                                      elsewhere): status KICKED, no reconnect
 * M = {"message_id","message_seq","client_msg_no","from_uid","channel_id","channel_type",
 *      "timestamp" (s),"receipt","flame","revoke","is_deleted","payload":P}
 * </pre>
 * message_seq is one increasing number over all messages of the server. For a personal message
 * channel_id is the other party as the receiver sees it: the sender's uid. A send repeated with the
 * same client_msg_no (the client resends unacked sends after a reconnect) is stored once and
 * acked again. The server closes a TCP link that sends nothing for 90 s; the client drops one
 * that is silent for 75 s.
 */
public final class WKConnection {
    private static final WKConnection INSTANCE = new WKConnection();
    static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 75_000;
    private static final long PING_SECONDS = 30;
    private static final long RECONNECT_MIN_MS = 1_000;
    private static final long RECONNECT_MAX_MS = 8_000;

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "wk-im-timer");
        thread.setDaemon(true);
        return thread;
    });
    /** Sends not yet acked, by clientSeq: written again after each login. */
    private final Map<Long, String> unacked = new LinkedHashMap<>();
    private boolean running;
    private long generation;
    private int failures;
    private Link link;
    private volatile String authenticatedEndpoint = "";

    private WKConnection() {
    }

    public static WKConnection getInstance() {
        return INSTANCE;
    }

    /** The route of the logged-in link: the origin for WebSocket, the host for TCP; "" when none. */
    public String getAuthenticatedEndpoint() {
        return authenticatedEndpoint;
    }

    public synchronized void connect() {
        if (running) return;
        running = true;
        failures = 0;
        attempt();
    }

    public synchronized void disconnect() {
        running = false;
        generation++;
        closeLink();
        unacked.clear();
    }

    /** Writes the send at once when logged in, else after the next login. */
    public void sendMessage(WKMsg msg) {
        JSONObject frame = new JSONObject();
        try {
            frame.put("t", "send");
            frame.put("client_seq", msg.clientSeq);
            frame.put("client_msg_no", msg.clientMsgNO);
            frame.put("channel_id", msg.channelID);
            frame.put("channel_type", msg.channelType);
            frame.put("receipt", msg.setting == null ? 0 : msg.setting.receipt);
            frame.put("flame", msg.flame);
            frame.put("payload", new JSONObject(msg.content));
        } catch (JSONException e) {
            WKIM.getInstance().getMsgManager().onSendAck(msg.clientSeq, null, 0, WKMsg.STATUS_FAIL);
            return;
        }
        synchronized (this) {
            unacked.put(msg.clientSeq, frame.toString());
            if (link != null && link.authenticated) link.queue.enqueue(frame.toString());
        }
    }

    private synchronized void attempt() {
        if (!running) return;
        long attempt = ++generation;
        closeLink();
        WKIM.getInstance().getConnectionManager().setStatus(WKConnectStatus.CONNECTING, 0);
        IGetIMAddressListener listener = WKIM.getInstance().getConnectionManager().getIMAddressListener();
        if (listener == null) {
            lost(attempt);
            return;
        }
        AtomicBoolean answered = new AtomicBoolean();
        timer.schedule(() -> {
            if (answered.compareAndSet(false, true)) lost(attempt);
        }, ConnectionAttemptBudget.ADDRESS_RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        listener.onGetAddress(address -> {
            if (!answered.compareAndSet(false, true)) return;
            if (TextUtils.isEmpty(address)) {
                lost(attempt);
            } else {
                timer.execute(() -> open(attempt, address.trim()));
            }
        });
    }

    private void open(long attempt, String address) {
        Link opened;
        try {
            if (address.startsWith("ws://") || address.startsWith("wss://")) {
                opened = new WsLink(attempt, address);
            } else {
                int colon = address.lastIndexOf(':');
                opened = new TcpLink(attempt, address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1)));
            }
        } catch (IOException | RuntimeException e) {
            WKLoggerUtils.getInstance().e("IM connect to " + address + " failed: " + e);
            lost(attempt);
            return;
        }
        synchronized (this) {
            if (attempt != generation) {
                opened.close();
                return;
            }
            link = opened;
        }
        opened.start();
        JSONObject auth = new JSONObject();
        try {
            auth.put("t", "auth");
            auth.put("uid", WKIM.getInstance().getUid());
            auth.put("token", WKIM.getInstance().getToken());
            auth.put("last_seq", WKIM.getInstance().getMsgManager().getMaxMessageSeq());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        opened.queue.enqueue(auth.toString());
    }

    /** One frame from the link of attempt. */
    void onFrame(long attempt, String text) {
        JSONObject frame;
        try {
            frame = new JSONObject(text);
        } catch (JSONException e) {
            WKLoggerUtils.getInstance().e("IM frame ignored: " + text);
            return;
        }
        synchronized (this) {
            if (attempt != generation) return;
        }
        switch (frame.optString("t")) {
            case "connack":
                if (frame.optInt("reason_code") != 1) {
                    kicked(attempt, frame.optInt("reason_code"));
                    return;
                }
                loggedIn(attempt, frame.optJSONArray("messages"));
                break;
            case "sendack":
                long clientSeq = frame.optLong("client_seq");
                synchronized (this) {
                    unacked.remove(clientSeq);
                }
                WKIM.getInstance().getMsgManager().onSendAck(clientSeq, frame.optString("message_id"),
                        frame.optLong("message_seq"), frame.optInt("reason_code"));
                break;
            case "recv":
                JSONObject message = frame.optJSONObject("message");
                if (message != null) {
                    List<JSONObject> list = new ArrayList<>();
                    list.add(message);
                    WKIM.getInstance().getMsgManager().saveReceived(list);
                }
                break;
            case "cmd":
                WKIM.getInstance().getCMDManager().handleCMD(frame.optString("cmd"),
                        frame.optJSONObject("param"));
                break;
            case "disconnect":
                kicked(attempt, frame.optInt("reason_code"));
                break;
            default:
                break;
        }
    }

    private void loggedIn(long attempt, JSONArray missed) {
        Link current;
        synchronized (this) {
            if (attempt != generation || link == null) return;
            current = link;
            authenticatedEndpoint = current.endpoint;
            failures = 0;
        }
        WKIM.getInstance().getConnectionManager().setStatus(WKConnectStatus.SUCCESS, 0);
        if (missed != null && missed.length() > 0) {
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < missed.length(); i++) {
                JSONObject message = missed.optJSONObject(i);
                if (message != null) list.add(message);
            }
            WKIM.getInstance().getMsgManager().saveReceived(list);
        }
        synchronized (this) {
            if (attempt != generation) return;
            current.authenticated = true;
            for (String frame : unacked.values()) current.queue.enqueue(frame);
        }
        WKIM.getInstance().getConnectionManager().setStatus(WKConnectStatus.SYNC_COMPLETED, 0);
        timer.schedule(() -> ping(attempt), PING_SECONDS, TimeUnit.SECONDS);
    }

    private void ping(long attempt) {
        synchronized (this) {
            if (attempt != generation || link == null) return;
            link.queue.enqueue("{\"t\":\"ping\"}");
        }
        timer.schedule(() -> ping(attempt), PING_SECONDS, TimeUnit.SECONDS);
    }

    private void kicked(long attempt, int reasonCode) {
        synchronized (this) {
            if (attempt != generation) return;
            running = false;
            generation++;
            closeLink();
        }
        WKIM.getInstance().getConnectionManager().setStatus(WKConnectStatus.KICKED, reasonCode);
    }

    /** The link of attempt failed or closed: retry after 1, 2, 4, then every 8 s. */
    void lost(long attempt) {
        long delay;
        synchronized (this) {
            if (attempt != generation) return;
            generation++;
            closeLink();
            if (!running) return;
            delay = Math.min(RECONNECT_MAX_MS, RECONNECT_MIN_MS << Math.min(failures, 3));
            failures++;
        }
        WKIM.getInstance().getConnectionManager().setStatus(WKConnectStatus.FAIL, 0);
        timer.schedule(this::attempt, delay, TimeUnit.MILLISECONDS);
    }

    private void closeLink() {
        authenticatedEndpoint = "";
        if (link != null) {
            link.close();
            link = null;
        }
    }

    /** One open transport; its queue writes one frame at a time and any failure drops the link. */
    abstract class Link {
        final long attempt;
        final String endpoint;
        final SerialWriteQueue<String> queue;
        volatile boolean authenticated;

        Link(long attempt, String endpoint) {
            this.attempt = attempt;
            this.endpoint = endpoint;
            queue = new SerialWriteQueue<>(this::write, () -> lost(attempt));
        }

        void start() {
        }

        abstract boolean write(String frame, SerialWriteQueue.Completion completion);

        abstract void close();
    }

    private final class TcpLink extends Link {
        private final Socket socket;
        private final OutputStream out;
        private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "wk-im-writer");
            thread.setDaemon(true);
            return thread;
        });

        TcpLink(long attempt, String host, int port) throws IOException {
            super(attempt, host);
            socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(
                        WKSocketAddressResolver.resolve(host, CONNECT_TIMEOUT_MS), port), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(READ_TIMEOUT_MS);
                out = socket.getOutputStream();
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }

        @Override
        void start() {
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (!line.isEmpty()) onFrame(attempt, line);
                    }
                } catch (IOException ignored) {
                    // A read timeout or reset ends the link like a close.
                }
                lost(attempt);
            }, "wk-im-reader");
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        boolean write(String frame, SerialWriteQueue.Completion completion) {
            try {
                writer.execute(() -> {
                    try {
                        out.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        completion.success();
                    } catch (IOException e) {
                        completion.failure();
                    }
                });
                return true;
            } catch (RuntimeException closed) {
                return false;
            }
        }

        @Override
        void close() {
            writer.shutdownNow();
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    private final class WsLink extends Link {
        private final WssConnection socket;

        WsLink(long attempt, String origin) throws IOException {
            super(attempt, origin);
            socket = WssConnection.open(origin, CONNECT_TIMEOUT_MS, text -> onFrame(attempt, text),
                    () -> lost(attempt));
        }

        @Override
        boolean write(String frame, SerialWriteQueue.Completion completion) {
            if (!socket.send(frame)) return false;
            completion.success();
            return true;
        }

        @Override
        void close() {
            socket.close();
        }
    }
}
