package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend stand-in's message endpoints: read receipts (POST /v1/message/readed {channel_id, channel_type,
 * message_ids}), kept in memory as the readers of each message id.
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
    }

    /** The uids that reported reading the message. */
    public Set<String> readers(String messageId) {
        return readers.getOrDefault(messageId, Set.of());
    }
}
