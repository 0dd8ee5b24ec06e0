package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend stand-in's message endpoints: read receipts (POST /v1/message/readed {channel_id, channel_type,
 * message_ids}), kept in memory as the readers of each message id; the info of the chats the messages are in
 * (GET /v1/users/{uid} and, for its members, GET /v1/groups/{group_no}: channel_name and the receipt flag), from
 * the accounts and groups; and the operator's step that flags a chat for read receipts (POST /admin/receipt
 * {channel_id, channel_type, receipt}).
 */
public final class MessageApi {
    private final Map<String, Set<String>> readers = new ConcurrentHashMap<>();

    MessageApi(BackendServer server) {
        server.route("POST", "/v1/message/readed", call -> {
            Accounts.Account caller = server.accounts.caller(call);
            JsonObject body = call.json();
            if (!body.has("message_ids") || !body.get("message_ids").isJsonArray()) {
                throw BackendServer.Reply.error(400, "message_ids required");
            }
            for (JsonElement id : body.getAsJsonArray("message_ids")) {
                readers.computeIfAbsent(id.getAsString(), k -> ConcurrentHashMap.newKeySet()).add(caller.uid);
            }
            JsonObject ok = new JsonObject();
            ok.addProperty("status", 200);
            return ok;
        });
        server.route("GET", "/v1/users/{uid}", call -> {
            server.accounts.caller(call);
            Accounts.Account a = server.accounts.byUid(call.param("uid"));
            if (a == null) throw BackendServer.Reply.error(404, "用户不存在");
            return channel(a.uid, ImServer.PERSONAL, a.name.isEmpty() ? a.username : a.name, a.receipt);
        });
        server.route("GET", "/v1/groups/{group_no}", call -> {
            Accounts.Account caller = server.accounts.caller(call);
            Groups.Group group = server.im.groups.get(call.param("group_no"));
            if (group == null || !group.members.contains(caller.uid)) throw BackendServer.Reply.error(403, "不在该群聊中");
            return channel(group.groupNo, ImServer.GROUP, group.name, group.receipt);
        });
        server.route("POST", "/admin/receipt", call -> {
            JsonObject body = call.json();
            String id = body.get("channel_id").getAsString();
            int receipt = body.get("receipt").getAsInt();
            if (body.get("channel_type").getAsInt() == ImServer.GROUP && server.im.groups.get(id) != null) {
                server.im.groups.get(id).receipt = receipt;
            } else if (body.get("channel_type").getAsInt() == ImServer.PERSONAL && server.accounts.byUid(id) != null) {
                server.accounts.byUid(id).receipt = receipt;
            } else {
                throw BackendServer.Reply.error(404, "no such chat");
            }
            return Map.of("status", 200);
        });
    }

    private static Map<String, Object> channel(String id, int type, String name, int receipt) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("channel_id", id);
        info.put("channel_type", type);
        info.put("channel_name", name);
        info.put("receipt", receipt);
        return info;
    }

    /** The uids that reported reading the message. */
    public Set<String> readers(String messageId) {
        return readers.getOrDefault(messageId, Set.of());
    }
}
