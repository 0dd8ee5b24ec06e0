package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's IM server, written for this project's start command and tests; started by
 * {@link BackendServer} in the same process, on 127.0.0.1 only, with every message in memory. It speaks the wire
 * format documented at the top of the app's com.lorvevan.wukongim.message.WKConnection over plain TCP (one JSON
 * frame per line; address "127.0.0.1:PORT", see {@link #address()}):
 * <pre>
 * client → server: auth {uid, token (the IM token), last_seq}, send {client_seq, client_msg_no, channel_id,
 *                  channel_type, receipt, flame, payload}, ping
 * server → client: connack {reason_code (1 = in), messages: [M…] after last_seq, oldest first},
 *                  sendack {client_seq, message_id, message_seq, reason_code (1 = stored, 2 = refused)},
 *                  recv {message: M}, cmd {cmd, param}, pong, disconnect {reason_code}
 * M = {message_id, message_seq, client_msg_no, from_uid, channel_id, channel_type, timestamp (s), receipt, flame,
 *      revoke, is_deleted, payload}
 * </pre>
 * The token is checked against {@link Accounts#byImToken}; once a new sign-in has replaced it, the link's next
 * send, or a login with the new token, ends it (disconnect). message_seq is one increasing number over the
 * server. A personal message goes to its receiver with channel_id = the sender's uid; a group message
 * (channel_type 2) goes to the members of {@link #groups} and is refused from a non-member. A send repeated with the same client_msg_no is
 * stored once and acked again. Commands raised by the API side ({@link #pushCmd}) reach the user's open links, or
 * wait for the next login. A banned account's links are ended ({@link #kick}) and its login refused. The operator
 * posts a message as any account with POST /admin/messages ({@link #routes}).
 */
public final class ImServer {
    static final int PERSONAL = 1;
    static final int GROUP = 2;
    private static final int IDLE_MS = 90_000;

    /** One stored message. */
    static final class Message {
        final long seq;
        final String id;
        final String clientMsgNo;
        final String fromUid;
        final String channelId;
        final int channelType;
        final long timestamp = System.currentTimeMillis() / 1000;
        final int receipt;
        final int flame;
        final JsonElement payload;

        Message(long seq, String fromUid, JsonObject send) {
            this.seq = seq;
            this.id = "m" + seq;
            this.fromUid = fromUid;
            clientMsgNo = send.get("client_msg_no").getAsString();
            channelId = send.get("channel_id").getAsString();
            channelType = send.get("channel_type").getAsInt();
            receipt = send.has("receipt") ? send.get("receipt").getAsInt() : 0;
            flame = send.has("flame") ? send.get("flame").getAsInt() : 0;
            payload = send.get("payload");
        }

        /** M as uid sees it: in a personal chat the channel is the other party. */
        JsonObject view(String uid) {
            JsonObject m = new JsonObject();
            m.addProperty("message_id", id);
            m.addProperty("message_seq", seq);
            m.addProperty("client_msg_no", clientMsgNo);
            m.addProperty("from_uid", fromUid);
            m.addProperty("channel_id", channelType == PERSONAL && !fromUid.equals(uid) ? fromUid : channelId);
            m.addProperty("channel_type", channelType);
            m.addProperty("timestamp", timestamp);
            m.addProperty("receipt", receipt);
            m.addProperty("flame", flame);
            m.addProperty("revoke", 0);
            m.addProperty("is_deleted", 0);
            m.add("payload", payload);
            return m;
        }
    }

    private final class Link {
        final Socket socket;
        final OutputStream out;
        String uid;
        String token;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            socket.setSoTimeout(IDLE_MS);
            out = socket.getOutputStream();
        }

        boolean write(JsonObject frame) {
            try {
                out.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    public final Groups groups = new Groups();
    private final Accounts accounts;
    private final ServerSocket listener;
    /** Guarded by this, as are the link sets and every write, so frames keep the order of the seqs. */
    private final List<Message> messages = new ArrayList<>();
    /** The highest message_seq the server holds, archived messages included; the next message is numbered after it. */
    private long topSeq;
    private final Map<String, Message> bySender = new HashMap<>();
    private final Map<String, Set<Link>> online = new HashMap<>();
    private final Map<String, List<JsonObject>> waitingCmds = new HashMap<>();

    ImServer(Accounts accounts, int port) throws IOException {
        this.accounts = accounts;
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    void start() {
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Link link = new Link(listener.accept());
                    daemon(() -> serve(link));
                } catch (IOException e) {
                    // Closed by stop(), or one failed accept.
                }
            }
        });
    }

    /** The address the app's IM connection is given: "127.0.0.1:PORT". */
    public String address() {
        return "127.0.0.1:" + listener.getLocalPort();
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        synchronized (this) {
            for (Set<Link> links : online.values()) links.forEach(Link::close);
        }
    }

    /**
     * Sends a command to uid's open links, or keeps it for uid's next login; param is any object Gson writes as a
     * JSON object (a JsonObject, a Map, an entity).
     */
    public synchronized void pushCmd(String uid, String cmd, Object param) {
        JsonObject frame = frame("cmd");
        frame.addProperty("cmd", cmd);
        frame.add("param", param == null ? new JsonObject() : BackendServer.GSON.toJsonTree(param));
        boolean delivered = false;
        for (Link link : links(uid)) delivered |= link.write(frame);
        if (!delivered) waitingCmds.computeIfAbsent(uid, u -> new ArrayList<>()).add(frame);
    }

    /** Closes uid's links without a word, as a lost network would. */
    public synchronized void drop(String uid) {
        for (Link link : links(uid)) link.close();
    }

    /** Ends uid's links for good (disconnect), as when the account is banned. */
    public synchronized void kick(String uid) {
        links(uid).forEach(this::end);
        links(uid).clear();
    }

    private void end(Link link) {
        JsonObject disconnect = frame("disconnect");
        disconnect.addProperty("reason_code", 2);
        link.write(disconnect);
        link.close();
    }

    /**
     * The operator side: POST /admin/messages {from_uid, channel_id, channel_type, payload} stores a message as if
     * from_uid had sent it, relays it to the channel's members (from_uid's own links included) and answers it (M)
     * as from_uid sees it. The channel is an account (1) or a group that from_uid is a member of (2).
     */
    void routes(BackendServer server) {
        server.route("POST", "/admin/messages", call -> {
            JsonObject body = call.json();
            String from = body.has("from_uid") ? body.get("from_uid").getAsString() : "";
            String channelId = body.has("channel_id") ? body.get("channel_id").getAsString() : "";
            int channelType = body.has("channel_type") ? body.get("channel_type").getAsInt() : 0;
            Groups.Group group = groups.get(channelId);
            if (accounts.byUid(from) == null) throw BackendServer.Reply.error(400, "发送者不存在");
            if (channelType == PERSONAL ? accounts.byUid(channelId) == null
                    : channelType != GROUP || group == null || !group.members.contains(from)) {
                throw BackendServer.Reply.error(400, "频道不存在或发送者不在其中");
            }
            if (!body.has("payload") || !body.get("payload").isJsonObject()) throw BackendServer.Reply.error(400, "payload 须为 JSON 对象");
            return find(from, post(from, channelId, channelType, body.get("payload")));
        });
    }

    /** Sends a new message to everyone who sees it but the link that sent it. */
    private void deliver(Message message, Link except) {
        JsonObject frame = frame("recv");
        for (String uid : audience(message)) {
            frame.add("message", message.view(uid));
            for (Link link : links(uid)) {
                if (link != except) link.write(frame);
            }
        }
    }

    private void serve(Link link) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                link.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) continue;
                JsonObject frame = JsonParser.parseString(line).getAsJsonObject();
                String type = frame.has("t") ? frame.get("t").getAsString() : "";
                if (link.uid == null) {
                    if (!"auth".equals(type) || !login(link, frame)) break;
                } else if ("send".equals(type)) {
                    send(link, frame);
                } else if ("ping".equals(type)) {
                    synchronized (this) {
                        link.write(frame("pong"));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A timeout, a reset or a frame that is not JSON ends the link.
        }
        synchronized (this) {
            if (link.uid != null) links(link.uid).remove(link);
        }
        link.close();
    }

    private synchronized boolean login(Link link, JsonObject auth) {
        String uid = auth.has("uid") ? auth.get("uid").getAsString() : "";
        String token = auth.has("token") ? auth.get("token").getAsString() : "";
        JsonObject connack = frame("connack");
        Accounts.Account account = accounts.byImToken(uid, token);
        if (account == null || account.banned) {
            connack.addProperty("reason_code", 2);
            link.write(connack);
            return false;
        }
        for (Link old : new ArrayList<>(links(uid))) {
            if (accounts.byImToken(uid, old.token) == null) {
                end(old);
                links(uid).remove(old);
            }
        }
        link.uid = uid;
        link.token = token;
        long lastSeq = auth.has("last_seq") ? auth.get("last_seq").getAsLong() : 0;
        JsonArray missed = new JsonArray();
        for (Message m : messages) {
            if (m.seq > lastSeq && audience(m).contains(uid)) missed.add(m.view(uid));
        }
        connack.addProperty("reason_code", 1);
        connack.add("messages", missed);
        link.write(connack);
        links(uid).add(link);
        List<JsonObject> cmds = waitingCmds.remove(uid);
        if (cmds != null) cmds.forEach(link::write);
        return true;
    }

    private synchronized void send(Link link, JsonObject send) {
        if (accounts.byImToken(link.uid, link.token) == null) {
            end(link);
            return;
        }
        JsonObject ack = frame("sendack");
        ack.add("client_seq", send.get("client_seq"));
        String key = link.uid + "\0" + send.get("client_msg_no").getAsString();
        Message message = bySender.get(key);
        boolean fresh = message == null;
        if (fresh) {
            int channelType = send.get("channel_type").getAsInt();
            Groups.Group group = groups.get(send.get("channel_id").getAsString());
            if (channelType == GROUP ? group == null || !group.members.contains(link.uid) : channelType != PERSONAL) {
                ack.addProperty("reason_code", 2);
                link.write(ack);
                return;
            }
            message = new Message(++topSeq, link.uid, send);
            messages.add(message);
            bySender.put(key, message);
        }
        ack.addProperty("message_id", message.id);
        ack.addProperty("message_seq", message.seq);
        ack.addProperty("reason_code", 1);
        link.write(ack);
        if (fresh) deliver(message, link);
    }

    /**
     * Stores a message that the API side sends for a user (a gift card, say) and relays it to everyone who sees it,
     * the sender's own links included; returns its message_id.
     */
    public synchronized String post(String fromUid, String channelId, int channelType, JsonElement payload) {
        JsonObject send = new JsonObject();
        send.addProperty("client_msg_no", "server-" + (messages.size() + 1));
        send.addProperty("channel_id", channelId);
        send.addProperty("channel_type", channelType);
        send.add("payload", payload);
        Message message = new Message(++topSeq, fromUid, send);
        messages.add(message);
        deliver(message, null);
        return message.id;
    }

    /** Keeps a seq that an archived message holds from being given to a new message. */
    public synchronized void holdSeq(long seq) {
        topSeq = Math.max(topSeq, seq);
    }

    /** The message of this id as uid sees it (M), or null when there is none or uid does not see it. */
    public synchronized JsonObject find(String uid, String messageId) {
        for (Message m : messages) {
            if (m.id.equals(messageId)) return audience(m).contains(uid) ? m.view(uid) : null;
        }
        return null;
    }

    /** Who sees a message: both parties of a personal one, the members of a group. */
    private Set<String> audience(Message m) {
        Set<String> uids = new LinkedHashSet<>();
        if (m.channelType == PERSONAL) {
            uids.add(m.fromUid);
            uids.add(m.channelId);
        } else {
            Groups.Group group = groups.get(m.channelId);
            if (group != null) uids.addAll(group.members);
        }
        return uids;
    }

    private Set<Link> links(String uid) {
        return online.computeIfAbsent(uid, u -> new LinkedHashSet<>());
    }

    private static JsonObject frame(String type) {
        JsonObject frame = new JsonObject();
        frame.addProperty("t", type);
        return frame;
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "im-stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
