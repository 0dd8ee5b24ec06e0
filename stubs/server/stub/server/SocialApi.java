package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend stand-in's social side, in memory: the feed (items given by POST /admin/social/feed or
 * {@link #publishFeed}), moments with cursor pages, likes, comments and hidden authors, the media upload that
 * moments use (files served back under /v1/file/preview/social/), discover entries, the pinned messages of
 * groups, pages of a chat's archived history and the account status of the smart-net gate. The stand-in has no
 * friend list: a moment shown to friends (visibility 0) is shown to every user.
 */
public final class SocialApi {
    private static final String PREVIEW = "/v1/file/preview/social/";

    static final class Moment {
        long id;
        String authorUid;
        String clientRequestId;
        String content;
        int mediaType;
        List<String> mediaUrls = new ArrayList<>();
        int visibility;
        Set<String> audience = new HashSet<>();
        final long createdAt = System.currentTimeMillis();
        final List<String> likes = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        long id;
        String authorUid;
        String replyUid;
        String content;
    }

    static final class Pin {
        String messageId;
        long messageSeq;
        long version;
        int deleted;
    }

    private final Accounts accounts;
    private final ImServer im;
    private final List<JsonObject> feed = new ArrayList<>();
    private final List<Moment> moments = new ArrayList<>();
    private final Map<String, Set<String>> hidden = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> discover = new ConcurrentHashMap<>();
    private final Map<String, List<Pin>> pins = new ConcurrentHashMap<>();
    /** Each user's archived messages (M) of a chat, under "uid/channel_type/channel_id". */
    private final Map<String, List<JsonObject>> archive = new ConcurrentHashMap<>();
    private long nextId;

    SocialApi(BackendServer server) {
        accounts = server.accounts;
        im = server.im;
        server.route("POST", "/admin/social/feed", call -> publishFeed(new LinkedHashMap<>(call.json().asMap())));
        server.route("GET", "/v1/social/feed", call -> {
            accounts.caller(call);
            int page = Math.max(1, intParam(call, "page_index", 1));
            int size = Math.max(1, intParam(call, "page_size", 20));
            synchronized (this) {
                List<JsonObject> out = new ArrayList<>();
                for (int i = (page - 1) * size; i < feed.size() && out.size() < size; i++) out.add(feed.get(feed.size() - 1 - i));
                return out;
            }
        });
        momentRoutes(server);
        server.route("POST", "/v1/social/media/upload", call -> upload(call));
        server.route("GET", PREVIEW + "{name}", call -> {
            String name = call.param("name");
            byte[] bytes = files.get(name);
            if (bytes == null && name.endsWith(".cover") && files.containsKey(name.substring(0, name.length() - 6))) {
                return StickerApi.square("5a6a7a"); // a stored video's cover: a plain placeholder picture
            }
            if (bytes == null) throw BackendServer.Reply.error(404, "no such file");
            return bytes;
        });
        server.route("GET", "/v1/social/discover", call -> discover.getOrDefault(accounts.caller(call).uid, List.of()));
        server.route("POST", "/v1/social/discover", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            if (str(body, "name").isEmpty() || !str(body, "url").startsWith("http")) throw BackendServer.Reply.error(400, "名称和地址不能为空");
            JsonObject entry = new JsonObject();
            entry.addProperty("id", newId());
            entry.addProperty("name", str(body, "name"));
            entry.addProperty("url", str(body, "url"));
            entry.addProperty("icon", str(body, "icon"));
            discover.computeIfAbsent(a.uid, u -> new ArrayList<>()).add(entry);
            return ok();
        });
        server.route("POST", "/v1/social/discover/delete", call -> {
            List<JsonObject> list = discover.getOrDefault(accounts.caller(call).uid, new ArrayList<>());
            long id = call.json().has("id") ? call.json().get("id").getAsLong() : 0;
            if (!list.removeIf(e -> e.get("id").getAsLong() == id)) throw BackendServer.Reply.error(404, "没有这个入口");
            return ok();
        });
        pinnedRoutes(server);
        server.route("POST", "/admin/social/archive", call -> {
            JsonObject body = call.json();
            archive(str(body, "uid"), str(body, "channel_id"), body.get("channel_type").getAsInt(), body.get("message").toString());
            return ok();
        });
        server.route("POST", "/v1/message/archive/history", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            int limit = Math.max(1, Math.min(100, body.has("limit") ? body.get("limit").getAsInt() : 20));
            String before = str(body, "before_message_id").isEmpty() ? str(body, "anchor_message_id") : str(body, "before_message_id");
            long beforeSeq = before.startsWith("m") ? Long.parseLong(before.substring(1)) : 0;
            List<JsonObject> page = archive.getOrDefault(a.uid + "/" + body.get("channel_type").getAsInt() + "/" + str(body, "channel_id"), List.of())
                    .stream().filter(m -> beforeSeq == 0 || m.get("message_seq").getAsLong() < beforeSeq)
                    .sorted(java.util.Comparator.comparingLong(m -> -m.get("message_seq").getAsLong()))
                    .limit(limit + 1).collect(java.util.stream.Collectors.toList());
            boolean more = page.size() > limit;
            if (more) page = page.subList(0, limit);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("messages", page);
            answer.put("has_more", more);
            answer.put("next_before_message_id", page.isEmpty() ? "" : page.get(page.size() - 1).get("message_id").getAsString());
            return answer;
        });
        server.route("GET", "/v1/user/account/status", call -> {
            Accounts.Account a = accounts.caller(call);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("uid", a.uid);
            answer.put("account_status", 1);
            answer.put("allowed", true);
            return answer;
        });
    }

    /** Adds a feed item (the FeedItem fields; id and created_at are given here) and returns its id. */
    public synchronized long publishFeed(Map<String, Object> item) {
        JsonObject copy = BackendServer.GSON.toJsonTree(item).getAsJsonObject();
        copy.addProperty("id", newId());
        copy.addProperty("created_at", time(System.currentTimeMillis()));
        feed.add(copy);
        return copy.get("id").getAsLong();
    }

    /** Keeps a message (M as JSON, its message_id "m" + message_seq) in uid's archive of a chat, newest first in its pages. */
    public void archive(String uid, String channelId, int channelType, String message) {
        JsonObject m = com.google.gson.JsonParser.parseString(message).getAsJsonObject();
        im.holdSeq(m.get("message_seq").getAsLong());
        archive.computeIfAbsent(uid + "/" + channelType + "/" + channelId, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(m);
    }

    /** Sends a text message from uid to a group, as the IM server stores it; returns its message_id. */
    public String postText(String uid, String groupNo, String text) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", 1);
        payload.addProperty("content", text);
        return im.post(uid, groupNo, ImServer.GROUP, payload);
    }

    private void momentRoutes(BackendServer server) {
        server.route("GET", "/v1/social/moments", call -> {
            Accounts.Account a = accounts.caller(call);
            long before = intParam(call, "before_id", 0);
            int size = Math.max(1, intParam(call, "page_size", 20));
            synchronized (this) {
                List<Object> list = new ArrayList<>();
                long next = 0;
                long last = 0;
                for (int i = moments.size() - 1; i >= 0; i--) {
                    Moment m = moments.get(i);
                    if ((before > 0 && m.id >= before) || !visible(m, a.uid)
                            || (!m.authorUid.equals(a.uid) && hidden.getOrDefault(a.uid, Set.of()).contains(m.authorUid))) continue;
                    // A further visible moment means another page, which starts below the last one listed.
                    if (list.size() == size) {
                        next = last;
                        break;
                    }
                    list.add(view(m, a.uid));
                    last = m.id;
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("list", list);
                answer.put("next_before_id", next);
                return answer;
            }
        });
        server.route("POST", "/v1/social/moments", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            String requestId = str(body, "client_request_id");
            if (requestId.isEmpty()) throw BackendServer.Reply.error(400, "client_request_id required");
            synchronized (this) {
                for (Moment m : moments) {
                    if (m.authorUid.equals(a.uid) && requestId.equals(m.clientRequestId)) return Map.of("id", m.id);
                }
                Moment m = new Moment();
                m.authorUid = a.uid;
                m.clientRequestId = requestId;
                m.content = str(body, "content");
                m.mediaType = body.has("media_type") ? body.get("media_type").getAsInt() : 0;
                m.visibility = body.has("visibility") ? body.get("visibility").getAsInt() : 0;
                for (String url : strings(body, "media_urls")) m.mediaUrls.add(url);
                m.audience.addAll(strings(body, "audience_uids"));
                int max = m.mediaType == 2 ? 1 : m.mediaType == 1 ? 9 : 0;
                if ((m.content.isEmpty() && m.mediaUrls.isEmpty()) || m.mediaUrls.size() > max || (max > 0 && m.mediaUrls.isEmpty())
                        || m.content.length() > 5000 || m.visibility < 0 || m.visibility > 3) {
                    throw BackendServer.Reply.error(400, "朋友圈内容无效");
                }
                m.id = newId();
                moments.add(m);
                return Map.of("id", m.id);
            }
        });
        server.route("GET", "/v1/social/moments/{id}", call -> {
            Accounts.Account a = accounts.caller(call);
            synchronized (this) {
                return view(moment(call, a.uid), a.uid);
            }
        });
        server.route("DELETE", "/v1/social/moments/{id}", call -> {
            Accounts.Account a = accounts.caller(call);
            synchronized (this) {
                Moment m = moment(call, a.uid);
                if (!m.authorUid.equals(a.uid)) throw BackendServer.Reply.error(403, "只能删除自己的朋友圈");
                moments.remove(m);
                return ok();
            }
        });
        server.route("PUT", "/v1/social/moments/{id}/like", call -> like(call, true));
        server.route("DELETE", "/v1/social/moments/{id}/like", call -> like(call, false));
        server.route("POST", "/v1/social/moments/{id}/comments", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            synchronized (this) {
                Moment m = moment(call, a.uid);
                Comment c = new Comment();
                c.authorUid = a.uid;
                c.content = str(body, "content").trim();
                long replyId = body.has("reply_comment_id") ? body.get("reply_comment_id").getAsLong() : 0;
                if (c.content.isEmpty() || c.content.length() > 1000) throw BackendServer.Reply.error(400, "评论内容无效");
                if (replyId != 0) {
                    for (Comment other : m.comments) if (other.id == replyId) c.replyUid = other.authorUid;
                    if (c.replyUid == null) throw BackendServer.Reply.error(404, "回复的评论不存在");
                }
                c.id = newId();
                m.comments.add(c);
                return Map.of("id", c.id);
            }
        });
        server.route("PUT", "/v1/social/moments/hidden/{uid}", call -> {
            hidden.computeIfAbsent(accounts.caller(call).uid, u -> ConcurrentHashMap.newKeySet()).add(call.param("uid"));
            return ok();
        });
        server.route("DELETE", "/v1/social/moments/hidden/{uid}", call -> {
            hidden.getOrDefault(accounts.caller(call).uid, new HashSet<>()).remove(call.param("uid"));
            return ok();
        });
    }

    private Object like(BackendServer.Call call, boolean liked) {
        Accounts.Account a = accounts.caller(call);
        synchronized (this) {
            Moment m = moment(call, a.uid);
            m.likes.remove(a.uid);
            if (liked) m.likes.add(a.uid);
            return ok();
        }
    }

    private Moment moment(BackendServer.Call call, String uid) {
        long id = Long.parseLong(call.param("id"));
        for (Moment m : moments) if (m.id == id && visible(m, uid)) return m;
        throw BackendServer.Reply.error(404, "朋友圈不存在");
    }

    private static boolean visible(Moment m, String uid) {
        if (m.authorUid.equals(uid)) return true;
        switch (m.visibility) {
            case 1: return false;
            case 2: return m.audience.contains(uid);
            case 3: return !m.audience.contains(uid);
            default: return true;
        }
    }

    private Map<String, Object> view(Moment m, String uid) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", m.id);
        v.put("author", author(m.authorUid));
        v.put("content", m.content);
        v.put("created_at", time(m.createdAt));
        v.put("media_type", m.mediaType);
        v.put("media_urls", m.mediaUrls);
        if (m.mediaType == 2 && !m.mediaUrls.isEmpty()) {
            v.put("video_url", m.mediaUrls.get(0));
            v.put("cover_url", m.mediaUrls.get(0) + ".cover");
        }
        v.put("visibility", m.visibility);
        v.put("liked_by_me", m.likes.contains(uid));
        v.put("can_delete", m.authorUid.equals(uid));
        List<Object> likes = new ArrayList<>();
        for (String liker : m.likes) likes.add(author(liker));
        v.put("likes", likes);
        List<Object> comments = new ArrayList<>();
        for (Comment c : m.comments) {
            Map<String, Object> cv = new LinkedHashMap<>();
            cv.put("id", c.id);
            cv.put("author", author(c.authorUid));
            cv.put("reply_name", c.replyUid == null ? "" : author(c.replyUid).get("name"));
            cv.put("content", c.content);
            comments.add(cv);
        }
        v.put("comments", comments);
        return v;
    }

    private Map<String, Object> author(String uid) {
        Accounts.Account a = accounts.byUid(uid);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("uid", uid);
        v.put("name", a == null || a.name.isEmpty() ? uid : a.name);
        v.put("avatar", "");
        return v;
    }

    /**
     * The multipart upload of a moment's media (parts "scope" and "file"): keeps the bytes and answers the asset.
     * A video must be an MP4 whose movie header gives its duration.
     */
    private Object upload(BackendServer.Call call) {
        accounts.caller(call);
        Map<String, Part> parts = multipart(call);
        Part file = parts.get("file");
        if (file == null || file.bytes.length == 0 || !"moment".equals(parts.containsKey("scope") ? parts.get("scope").text() : "")) {
            throw BackendServer.Reply.error(400, "缺少文件");
        }
        boolean video = file.type.startsWith("video/");
        long duration = video ? mp4DurationMs(file.bytes) : 0;
        if (video && duration <= 0) throw BackendServer.Reply.error(400, "无法读取视频时长");
        String name = Accounts.randomHex(8) + "-" + file.name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, file.bytes);
        Map<String, Object> asset = new LinkedHashMap<>();
        asset.put("asset_id", name);
        asset.put("media_type", video ? 2 : 1);
        asset.put("path", PREVIEW + name);
        asset.put("cover_url", video ? PREVIEW + name + ".cover" : "");
        asset.put("duration_ms", duration);
        asset.put("size_bytes", file.bytes.length);
        return asset;
    }

    static final class Part {
        String name = "";
        String type = "";
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> multipart(BackendServer.Call call) {
        String contentType = String.valueOf(call.header("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) throw BackendServer.Reply.error(400, "multipart expected");
        byte[] delimiter = ("--" + contentType.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.bytes();
        Map<String, Part> parts = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Part part = new Part();
            String field = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-type:")) part.type = line.substring(13).trim();
                if (lower.startsWith("content-disposition:")) {
                    field = attribute(line, "name");
                    part.name = attribute(line, "filename");
                }
            }
            part.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (field != null) parts.put(field, part);
            start = next;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        int at = header.indexOf(" " + key + "=\"");
        if (at < 0) at = header.indexOf(";" + key + "=\"");
        if (at < 0) return "";
        int from = at + key.length() + 3;
        return header.substring(from, header.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The duration in the MP4 movie header ("mvhd"), in ms rounded up; 0 when there is none. */
    static long mp4DurationMs(byte[] mp4) {
        int at = indexOf(mp4, "mvhd".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (at < 0 || at + 32 > mp4.length) return 0;
        java.nio.ByteBuffer box = java.nio.ByteBuffer.wrap(mp4, at + 4, mp4.length - at - 4);
        int version = box.get() & 0xff;
        box.position(box.position() + 3 + (version == 1 ? 16 : 8));
        long timescale = box.getInt() & 0xffffffffL;
        long duration = version == 1 ? box.getLong() : box.getInt() & 0xffffffffL;
        return timescale == 0 ? 0 : (duration * 1000 + timescale - 1) / timescale;
    }

    private void pinnedRoutes(BackendServer server) {
        server.route("POST", "/v1/message/pinned/sync", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            String group = member(a, body);
            long version = body.has("version") ? body.get("version").getAsLong() : 0;
            List<JsonObject> messages = new ArrayList<>();
            List<Map<String, Object>> records = new ArrayList<>();
            synchronized (this) {
                for (Pin pin : pins.getOrDefault(group, List.of())) {
                    if (pin.version <= version) continue;
                    Map<String, Object> record = new LinkedHashMap<>();
                    record.put("message_id", pin.messageId);
                    record.put("message_seq", pin.messageSeq);
                    record.put("channel_id", group);
                    record.put("channel_type", ImServer.GROUP);
                    record.put("version", pin.version);
                    record.put("is_deleted", pin.deleted);
                    records.add(record);
                    // The app stores the records only beside their messages, an unpinned one's too.
                    JsonObject message = im.find(a.uid, pin.messageId);
                    if (message != null) messages.add(message);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("messages", messages);
            answer.put("pinned_messages", records);
            return answer;
        });
        server.route("POST", "/v1/message/pinned", call -> {
            Accounts.Account a = accounts.caller(call);
            JsonObject body = call.json();
            String group = member(a, body);
            String messageId = str(body, "message_id");
            if (im.find(a.uid, messageId) == null) throw BackendServer.Reply.error(404, "消息不存在");
            synchronized (this) {
                List<Pin> list = pins.computeIfAbsent(group, g -> new ArrayList<>());
                Pin pin = null;
                for (Pin p : list) if (p.messageId.equals(messageId)) pin = p;
                if (pin == null) {
                    pin = new Pin();
                    pin.messageId = messageId;
                    pin.messageSeq = body.has("message_seq") ? body.get("message_seq").getAsLong() : 0;
                    pin.deleted = 1;
                    list.add(pin);
                }
                pin.deleted = pin.deleted == 1 ? 0 : 1;
                pin.version = newId();
            }
            return ok();
        });
        server.route("POST", "/v1/message/pinned/clear", call -> {
            String group = member(accounts.caller(call), call.json());
            synchronized (this) {
                for (Pin pin : pins.getOrDefault(group, List.of())) {
                    if (pin.deleted == 0) {
                        pin.deleted = 1;
                        pin.version = newId();
                    }
                }
            }
            return ok();
        });
    }

    /** The group of the body's channel, which the caller must be a member of. */
    private String member(Accounts.Account a, JsonObject body) {
        Groups.Group group = im.groups.get(str(body, "channel_id"));
        if (group == null || !group.members.contains(a.uid)) throw BackendServer.Reply.error(403, "不在该群聊中");
        return group.groupNo;
    }

    private synchronized long newId() {
        return ++nextId;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    private static Map<String, Object> ok() {
        return Map.of("status", 200, "msg", "");
    }

    private static int intParam(BackendServer.Call call, String name, int fallback) {
        String v = call.param(name);
        return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<String> strings(JsonObject body, String key) {
        List<String> out = new ArrayList<>();
        if (body.get(key) instanceof JsonArray array) for (JsonElement e : array) out.add(e.getAsString());
        return out;
    }
}
