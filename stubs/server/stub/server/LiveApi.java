/*
 * Keeps live rooms, sessions and schedules in memory and registers every live route with the
 * server in its constructor, so the paths answer only once this object exists. A session goes
 * through its steps in one order: goLive links it to its room, a host refresh through grant sets
 * granted, and only after that does a viewer's playback call, checked against a bearer token from
 * admitViewer, answer an address instead of 409. After end marks the session ended, playback and
 * both the token and device lookups answer 410, and the rooms feed shows the room with no active
 * session. Every token is 32 random bytes in unpadded URL-safe Base64.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The backend stand-in's live side, in memory. A room has at most one live session; its host
 * holds a native token or a media device (id and token), its viewers access tokens. The host's refresh
 * answers a media grant valid for {@link #grantLifetimeMs} (the app accepts at most 180 s), observe keeps
 * the device's last health report, leave ends the session, and a viewer's playback grant answers the
 * session's RTS address once its host has taken a grant (409 MEDIA_NOT_READY before). It serves the
 * placeholder image that device grants name with its SHA-256, and the two public feeds (rooms,
 * schedules). Paths are under the page's origin ("/api/..."), over http or, for the https-only clients,
 * on {@link WebApi#httpsOrigin()}.
 */
public final class LiveApi {
    public static final class Room {
        public final String id = UUID.randomUUID().toString();
        public final String title, hostName;
        public volatile Session session;

        Room(String title, String hostName) {
            this.title = title;
            this.hostName = hostName;
        }
    }

    public static final class Session {
        public final String id = UUID.randomUUID().toString();
        public final Room room;
        public final String channelId = "ch-" + UUID.randomUUID().toString().substring(0, 8);
        public final String hostUserId = "host-" + UUID.randomUUID().toString().substring(0, 8);
        public final String nativeToken = token();
        public final String deviceId = UUID.randomUUID().toString();
        public final String deviceToken = token();
        public final String mode;
        public final long controllerEpoch = 1;
        public volatile boolean microphone = true, camera = true;
        public volatile boolean granted, ended;
        public volatile long revision = 1, operationGeneration = 1, nativeHealthGeneration = 1;
        /** The device's observe reports, oldest first. */
        public final List<JsonObject> observed = new CopyOnWriteArrayList<>();
        public final List<String> viewerTokens = new CopyOnWriteArrayList<>();

        Session(Room room, String mode) {
            this.room = room;
            this.mode = mode;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    public final Map<String, Room> rooms = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Schedules of the public feed: room id, title, host name and start (epoch ms). */
    public final List<Map<String, Object>> schedules = new CopyOnWriteArrayList<>();
    /** How long a media or playback grant lasts from the moment it is issued. */
    public volatile long grantLifetimeMs = 120_000L;
    public final byte[] placeholder;
    public final String placeholderSha256;
    private final BackendServer server;

    LiveApi(BackendServer server) throws IOException {
        this.server = server;
        placeholder = placeholderImage();
        placeholderSha256 = hex(digest(placeholder));
        server.route("POST", "/api/native/media/refresh", call -> grant(byNativeToken(call), false));
        server.route("POST", "/api/media/devices/{deviceId}/refresh", call -> grant(byDevice(call), true));
        server.route("POST", "/api/media/devices/{deviceId}/observe", call -> {
            Session session = byDevice(call);
            JsonObject report = call.json();
            session.observed.add(report);
            if (report.has("nativeHealthGeneration")) session.nativeHealthGeneration = report.get("nativeHealthGeneration").getAsLong();
            return Map.of("accepted", true);
        });
        server.route("POST", "/api/native/media/leave", call -> {
            Session session = byNativeToken(call);
            end(session);
            return Map.of();
        });
        server.route("GET", "/api/sessions/{sessionId}/playback", call -> {
            Session session = sessions.get(call.param("sessionId"));
            String auth = call.header("Authorization");
            if (session == null || auth == null || !auth.startsWith("Bearer ")
                    || !session.viewerTokens.contains(auth.substring(7))) throw BackendServer.Reply.error(401, "unauthorized");
            if (session.ended) throw BackendServer.Reply.error(410, "ended");
            if (!session.granted) throw new BackendServer.Reply(409, Map.of("code", "MEDIA_NOT_READY"));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("sessionId", session.id);
            out.put("rts", "artc://127.0.0.1/live/" + session.channelId);
            out.put("hls", "");
            out.put("expiresAt", System.currentTimeMillis() + grantLifetimeMs);
            out.put("simulation", false);
            return out;
        });
        server.route("GET", "/api/media/placeholder.png", call -> placeholder);
        // Operator steps: a host goes live (as the live page would start it) and the session ends.
        server.route("POST", "/admin/live", call -> {
            JsonObject body = call.json();
            Session session = goLive(room(body.get("title").getAsString(), body.get("host_name").getAsString()),
                    body.has("mode") ? body.get("mode").getAsString() : "VIDEO");
            return Map.of("room_id", session.room.id, "session_id", session.id);
        });
        server.route("POST", "/admin/live/{sessionId}/end", call -> {
            Session session = sessions.get(call.param("sessionId"));
            if (session == null) throw BackendServer.Reply.error(404, "no such session");
            end(session);
            return Map.of("status", 200);
        });
        server.route("GET", "/api/public/rooms", call -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Room room : rooms.values()) {
                Session live = room.session;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", room.id);
                row.put("title", room.title);
                row.put("host_name", room.hostName);
                row.put("active_session_id", live == null || live.ended ? null : live.id);
                row.put("cover", httpsOrigin() + "/api/media/placeholder.png");
                row.put("avatar", "");
                out.add(row);
            }
            return out;
        });
        server.route("GET", "/api/public/schedules", call -> {
            int offset = Integer.parseInt(call.param("offset") == null ? "0" : call.param("offset"));
            int limit = Integer.parseInt(call.param("limit") == null ? "20" : call.param("limit"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (int i = offset; i < schedules.size() && out.size() < limit; i++) out.add(schedules.get(i));
            return out;
        });
    }

    public Room room(String title, String hostName) {
        Room room = new Room(title, hostName);
        rooms.put(room.id, room);
        return room;
    }

    /** Starts a live session in the room (mode AUDIO or VIDEO). */
    public Session goLive(Room room, String mode) {
        Session session = new Session(room, mode);
        room.session = session;
        sessions.put(session.id, session);
        return session;
    }

    /** Lets a viewer watch the session; the answer is the viewer's access token. */
    public String admitViewer(Session session) {
        String token = token();
        session.viewerTokens.add(token);
        return token;
    }

    public void schedule(Room room, String title, long at) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("state", "SCHEDULED");
        row.put("scheduled_at", at);
        row.put("room_id", room.id);
        row.put("title", title);
        row.put("host_name", room.hostName);
        schedules.add(row);
    }

    public void end(Session session) {
        session.ended = true;
        if (session.room.session == session) session.room.session = null;
    }

    private Session byNativeToken(BackendServer.Call call) {
        JsonObject body = call.json();
        String token = body.has("nativeToken") ? body.get("nativeToken").getAsString() : "";
        for (Session session : sessions.values()) {
            if (session.nativeToken.equals(token) || session.deviceToken.equals(token)) {
                if (session.ended) throw BackendServer.Reply.error(410, "ended");
                return session;
            }
        }
        throw BackendServer.Reply.error(401, "unknown token");
    }

    private Session byDevice(BackendServer.Call call) {
        for (Session session : sessions.values()) {
            if (session.deviceId.equals(call.param("deviceId"))
                    && session.deviceToken.equals(call.header("X-Media-Device-Token"))) {
                if (session.ended) throw BackendServer.Reply.error(410, "ended");
                return session;
            }
        }
        throw BackendServer.Reply.error(401, "unknown device");
    }

    private Map<String, Object> grant(Session session, boolean device) throws Exception {
        session.granted = true;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sessionId", session.id);
        out.put("channelId", session.channelId);
        out.put("userId", session.hostUserId);
        out.put("expiresAt", System.currentTimeMillis() + grantLifetimeMs);
        out.put("mode", session.mode);
        out.put("token", token());
        out.put("peers", List.of());
        out.put("displayName", session.room.hostName);
        if (device) {
            out.put("controllerEpoch", session.controllerEpoch);
            out.put("nativeHealthGeneration", session.nativeHealthGeneration);
            out.put("operationGeneration", session.operationGeneration);
            out.put("revision", session.revision);
            out.put("initialMedia", Map.of("microphoneEnabled", session.microphone, "cameraEnabled", session.camera));
            out.put("placeholder", Map.of("sha256", placeholderSha256, "url", httpsOrigin() + "/api/media/placeholder.png"));
        }
        return out;
    }

    private String httpsOrigin() {
        try {
            return server.web.httpsOrigin();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A plain placeholder: a dark grey 64x64 PNG with a lighter square in its middle. */
    private static byte[] placeholderImage() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, x >= 16 && x < 48 && y >= 16 && y < 48 ? 0x909090 : 0x303030);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }
}
