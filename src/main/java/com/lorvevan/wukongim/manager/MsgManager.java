/*
 * Keeps the message table of the current user's database and ties it to WKConnection. Content
 * classes are registered by type code and built by reflection to decode the stored JSON; encode
 * adds "type" and "mention". A send inserts a row marked sending, may wait for the upload hook,
 * and then hands the message to the connection; onSendAck later settles status and server ids by
 * clientSeq. Server messages pass through fromServer and saveReceived, which upserts by
 * client_msg_no in one transaction and fetches missing channels before notifying. Each listener
 * map is guarded by locking on itself, and callbacks are posted to the main thread.
 */
package com.lorvevan.wukongim.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMentionInfo;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.entity.WKSendOptions;
import com.lorvevan.wukongim.entity.WKSyncRecent;
import com.lorvevan.wukongim.interfaces.IRefreshMsg;
import com.lorvevan.wukongim.interfaces.ISendACK;
import com.lorvevan.wukongim.interfaces.IUploadAttachmentListener;
import com.lorvevan.wukongim.message.WKConnection;
import com.lorvevan.wukongim.msgmodel.WKCustomStickerContent;
import com.lorvevan.wukongim.msgmodel.WKImageContent;
import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;
import com.lorvevan.wukongim.msgmodel.WKTextContent;
import com.lorvevan.wukongim.msgmodel.WKVideoContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages: the content registry, the message table, sending through WKConnection and the
 * messages, acks and syncs that come back from it. Listeners run on the main thread.
 */
public class MsgManager {
    /**
     * The order here fixes the cursor indexes read in query(): 0 is client_seq and 17 is robot_id.
     * A new column must be appended here and read at the next index.
     */
    private static final String COLUMNS = "client_seq, client_msg_no, message_id, message_seq,"
            + " channel_id, channel_type, from_uid, type, content, status, timestamp, receipt,"
            + " flame, viewed, viewed_at, revoke, is_deleted, robot_id";

    /**
     * A later registration under the same type code replaces the earlier class.
     */
    private final Map<Integer, Class<? extends WKMessageContent>> contentTypes = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered maps, so listeners are called in the order their keys were first added;
     * re-adding under an existing key keeps that position.
     */
    private final Map<String, IRefreshMsg> refreshListeners = new LinkedHashMap<>();
    private final Map<String, ISendACK> ackListeners = new LinkedHashMap<>();
    private volatile IUploadAttachmentListener uploadListener;

    /**
     * Built-in type codes. Registering a class whose constructor sets one of these codes replaces
     * the built-in class.
     */
    public MsgManager() {
        contentTypes.put(1, WKTextContent.class);
        contentTypes.put(2, WKImageContent.class);
        contentTypes.put(5, WKVideoContent.class);
        contentTypes.put(13, WKCustomStickerContent.class);
    }

    /** Registers a content class under the type that its no-argument constructor sets. */
    public void registerContentMsg(Class<? extends WKMessageContent> contentClass) {
        // The instance is built only to read its type. If construction fails, nothing is
        // registered.
        WKMessageContent sample = newContent(contentClass);
        if (sample != null) contentTypes.put(sample.type, contentClass);
    }

    /** Decodes an encoded content (its JSON, with "type"); null for bad JSON or an unknown type. */
    public WKMessageContent getMsgContentModel(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            return getMsgContentModel(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public WKMessageContent getMsgContentModel(JSONObject json) {
        // optInt gives 0 when "type" is missing or not a number, so such JSON decodes only if some
        // class is registered under 0.
        Class<? extends WKMessageContent> contentClass = contentTypes.get(json.optInt("type"));
        WKMessageContent content = contentClass == null ? null : newContent(contentClass);
        if (content == null) return null;
        // decodeMsg may return another object or null; the mention fields are set only on a
        // non-null result.
        content = content.decodeMsg(json);
        JSONObject mention = json.optJSONObject("mention");
        if (content != null && mention != null) {
            content.mentionAll = mention.optInt("all");
            JSONArray uids = mention.optJSONArray("uids");
            if (uids != null) {
                content.mentionInfo = new WKMentionInfo();
                content.mentionInfo.uids = new ArrayList<>();
                for (int i = 0; i < uids.length(); i++) content.mentionInfo.uids.add(uids.optString(i));
            }
        }
        return content;
    }

    /** What encodeMsg gives, plus "type" and, when set, "mention". */
    public JSONObject encode(WKMessageContent content) {
        // A null from encodeMsg becomes an empty object, so the result always carries at least
        // "type".
        JSONObject json = content.encodeMsg();
        if (json == null) json = new JSONObject();
        try {
            json.put("type", content.type);
            // "mention" is written only when mentionAll is 1 or mentionInfo is set. For example,
            // mentionAll 0 with uids ["a"] gives {"all":0,"uids":["a"]}.
            if (content.mentionAll == 1 || content.mentionInfo != null) {
                JSONObject mention = new JSONObject();
                mention.put("all", content.mentionAll);
                if (content.mentionInfo != null && content.mentionInfo.uids != null) {
                    mention.put("uids", new JSONArray(content.mentionInfo.uids));
                }
                json.put("mention", mention);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Needs a public no-argument constructor; otherwise the reflective call fails and null is
     * returned.
     */
    private static WKMessageContent newContent(Class<? extends WKMessageContent> contentClass) {
        try {
            return contentClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void sendMessage(WKMessageContent content, WKMsgSetting setting, String channelID, byte channelType) {
        WKSendOptions options = new WKSendOptions();
        // A null setting keeps the fresh WKMsgSetting of the options, so receipt is 0 and robotID
        // stays null.
        if (setting != null) options.setting = setting;
        sendWithOptions(content, new WKChannel(channelID, channelType), options);
    }

    /**
     * Stores the message (status sending), hands a media content to the upload hook first, then
     * gives it to the connection; the server's ack settles the status.
     */
    public void sendWithOptions(WKMessageContent content, WKChannel channel, WKSendOptions options) {
        WKMsg msg = new WKMsg();
        // 32 hex characters. This is the table's unique key, and saveReceived matches the server's
        // copy of the message by it.
        msg.clientMsgNO = UUID.randomUUID().toString().replace("-", "");
        msg.channelID = channel.channelID;
        msg.channelType = channel.channelType;
        msg.fromUID = WKIM.getInstance().getUid();
        msg.type = content.type;
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.status = WKMsg.STATUS_SENDING;
        if (options != null) {
            if (options.setting != null) msg.setting = options.setting;
            msg.robotID = options.robotID;
        }
        msg.baseContentMsgModel = content;
        // The content is encoded before the insert, so a media row holds its pre-upload form until
        // the upload callback overwrites it.
        msg.content = encode(content).toString();
        ContentValues values = values(msg);
        values.put("client_msg_no", msg.clientMsgNO);
        values.put("content", msg.content);
        values.put("robot_id", msg.robotID == null ? "" : msg.robotID);
        // The new rowid is client_seq. It must exist before sending because the ack and later
        // updates find the row by it.
        msg.clientSeq = WKIM.getInstance().getDb().insertOrThrow("message", null, values);
        // Listeners see the row in the sending state before any upload or network step.
        refresh(msg, false);
        IUploadAttachmentListener hook = uploadListener;
        // Without a hook, a media message is sent at once with its content as it was.
        if (content instanceof WKMediaMessageContent && hook != null) {
            hook.onUploadAttachment(msg, (ok, uploaded) -> {
                if (!ok) {
                    // On failure the row becomes failed and is re-read, so listeners get the
                    // stored state; nothing is sent.
                    setStatus(msg.clientSeq, WKMsg.STATUS_FAIL);
                    refresh(getWithClientSeq(msg.clientSeq), false);
                    return;
                }
                msg.baseContentMsgModel = uploaded;
                // The content column is replaced by the uploaded encoding before the send. These
                // database calls run on whatever thread the hook calls back on.
                msg.content = encode(uploaded).toString();
                ContentValues update = new ContentValues();
                update.put("content", msg.content);
                WKIM.getInstance().getDb().update("message", update, "client_seq=?",
                        new String[]{String.valueOf(msg.clientSeq)});
                WKConnection.getInstance().sendMessage(msg);
            });
        } else {
            WKConnection.getInstance().sendMessage(msg);
        }
    }

    /** The chat code's upload hook for media contents. */
    public void addOnUploadAttachmentListener(IUploadAttachmentListener listener) {
        uploadListener = listener;
    }

    /** From the connection: the server took (reasonCode 1) or refused the message clientSeq. */
    public void onSendAck(long clientSeq, String messageID, long messageSeq, int reasonCode) {
        ContentValues values = new ContentValues();
        // Reason 1 maps to success. Reason 0, the same value as STATUS_SENDING, maps to failed, so
        // the row cannot stay in sending. Any other code is stored as it is; e.g. 3 gives status
        // 3.
        values.put("status", reasonCode == 1 ? WKMsg.STATUS_SUCCESS
                : reasonCode == WKMsg.STATUS_SENDING ? WKMsg.STATUS_FAIL : reasonCode);
        // Only an accepted message gets server ids; a refused row keeps message_id '' and
        // message_seq 0.
        if (reasonCode == 1) {
            values.put("message_id", messageID == null ? "" : messageID);
            values.put("message_seq", messageSeq);
        }
        WKIM.getInstance().getDb().update("message", values, "client_seq=?",
                new String[]{String.valueOf(clientSeq)});
        WKMsg msg = getWithClientSeq(clientSeq);
        // An unknown clientSeq updates nothing, and neither ack nor refresh follows.
        if (msg == null) return;
        // Posted before refresh, so on the main thread's queue the ack listeners run before the
        // refresh listeners for the same message.
        MainThread.post(() -> {
            List<ISendACK> current;
            synchronized (ackListeners) {
                current = new ArrayList<>(ackListeners.values());
            }
            for (ISendACK listener : current) listener.msgACK(msg);
        });
        refresh(msg, false);
    }

    /** Messages sent before the app last stopped that never got an ack count as failed. */
    public void failUnsent() {
        // Every row still in sending becomes failed. No refresh is posted; readers see the change
        // on their next query.
        ContentValues values = new ContentValues();
        values.put("status", WKMsg.STATUS_FAIL);
        WKIM.getInstance().getDb().update("message", values, "status=?",
                new String[]{String.valueOf(WKMsg.STATUS_SENDING)});
    }

    /** Stores messages listed by the server (e.g. pinned sync), as saveReceived does. */
    public void saveSyncChannelMSGs(List<WKSyncRecent> list) {
        if (list == null) return;
        List<JSONObject> messages = new ArrayList<>();
        for (WKSyncRecent recent : list) {
            try {
                // Entries that cannot be converted are skipped; the rest are saved in list order.
                messages.add(json(recent));
            } catch (JSONException ignored) {
            }
        }
        saveReceived(messages);
    }

    /** A listed server message in the keys that saveReceived and fromServer read. */
    public static JSONObject json(WKSyncRecent recent) throws JSONException {
        JSONObject json = new JSONObject();
        // Android's put with a null value removes the key, so a missing field later reads as "" or
        // 0 through fromServer's opt calls.
        json.put("message_id", recent.message_id);
        json.put("message_seq", recent.message_seq);
        json.put("client_msg_no", recent.client_msg_no);
        json.put("from_uid", recent.from_uid);
        json.put("channel_id", recent.channel_id);
        json.put("channel_type", recent.channel_type);
        json.put("timestamp", recent.timestamp);
        json.put("receipt", recent.receipt);
        json.put("flame", recent.flame);
        json.put("revoke", recent.revoke);
        json.put("is_deleted", recent.is_deleted);
        // Without a payload the key is absent, and fromServer then gives type 0 and empty content.
        if (recent.payload != null) json.put("payload", new JSONObject(recent.payload));
        return json;
    }

    /**
     * Stores server messages (keys as in WKSyncRecent). One already stored under its client_msg_no
     * gets the server's fields and keeps its local content and viewed state. Listeners hear of them once
     * the info of their channels, and of a group's senders, is stored or could not be fetched.
     */
    public void saveReceived(List<JSONObject> messages) {
        SQLiteDatabase db = WKIM.getInstance().getDb();
        List<String> stored = new ArrayList<>();
        Map<String, WKChannel> channels = new LinkedHashMap<>();
        db.beginTransaction();
        try {
            for (JSONObject json : messages) {
                WKMsg msg = fromServer(json);
                // Messages that have neither client_msg_no nor message_id are dropped.
                if (msg == null) continue;
                ContentValues values = values(msg);
                values.put("message_id", msg.messageID);
                values.put("message_seq", msg.messageSeq);
                values.put("revoke", msg.remoteExtra.revoke);
                values.put("is_deleted", msg.isDeleted);
                // The update touches only the shared columns, ids, revoke and is_deleted, so an
                // echo of the user's own sent message becomes status 1 with its message_id while
                // keeping its content, viewed state, robot_id and client_seq. Only when no row
                // matches is it inserted with content.
                if (db.update("message", values, "client_msg_no=?", new String[]{msg.clientMsgNO}) == 0) {
                    values.put("client_msg_no", msg.clientMsgNO);
                    values.put("content", msg.content);
                    db.insertOrThrow("message", null, values);
                }
                // A client_msg_no that appears twice in one batch updates the same row and is
                // refreshed twice.
                stored.add(msg.clientMsgNO);
                // Keys "type:id" remove duplicates. For a group message the sender's personal
                // channel is queued too; e.g. two messages in group g1 from u1 give "2:g1" and
                // "1:u1".
                channels.put(msg.channelType + ":" + msg.channelID, new WKChannel(msg.channelID, msg.channelType));
                if (msg.channelType == WKChannelType.GROUP) {
                    channels.put(WKChannelType.PERSONAL + ":" + msg.fromUID, new WKChannel(msg.fromUID, WKChannelType.PERSONAL));
                }
            }
            // A throwing insert skips this line, so the whole batch rolls back, the exception
            // propagates, and no listener hears of any of it.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The callback may run on the thread of the last fetch to finish. Rows are re-read so
        // listeners see the merged stored state; with three messages left is true, true, false.
        WKIM.getInstance().getChannelManager().fetchMissing(channels.values(), () -> {
            for (int i = 0; i < stored.size(); i++) {
                refresh(getWithClientMsgNO(stored.get(i)), i < stored.size() - 1);
            }
        });
    }

    /** A server message (keys as in WKSyncRecent) as a WKMsg, not stored; null when it has neither client_msg_no nor message_id. */
    public WKMsg fromServer(JSONObject json) {
        WKMsg msg = new WKMsg();
        msg.messageID = json.optString("message_id");
        msg.messageSeq = json.optLong("message_seq");
        msg.clientMsgNO = json.optString("client_msg_no");
        // Falls back to message_id as the local key.
        if (TextUtils.isEmpty(msg.clientMsgNO)) msg.clientMsgNO = msg.messageID;
        if (TextUtils.isEmpty(msg.clientMsgNO)) return null;
        msg.fromUID = json.optString("from_uid");
        msg.channelID = json.optString("channel_id");
        // The cast keeps the low byte, which holds the channel type codes 1 and 2.
        msg.channelType = (byte) json.optInt("channel_type");
        msg.timestamp = json.optLong("timestamp");
        msg.status = WKMsg.STATUS_SUCCESS;
        msg.setting.receipt = json.optInt("receipt");
        msg.flame = json.optInt("flame");
        msg.remoteExtra.revoke = json.optInt("revoke");
        msg.isDeleted = json.optInt("is_deleted");
        JSONObject payload = json.optJSONObject("payload");
        msg.type = payload == null ? 0 : payload.optInt("type");
        // The payload is stored as its JSON string, and its "type" becomes the message type.
        msg.content = payload == null ? "" : payload.toString();
        return msg;
    }

    /** The highest message_seq stored: the connection asks the server for what came after it. */
    public long getMaxMessageSeq() {
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery(
                "SELECT MAX(message_seq) FROM message", null)) {
            // MAX over an empty table yields one NULL row, which reads as 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public WKMsg getWithMessageID(String messageID) {
        // Empty keys return null without querying.
        if (TextUtils.isEmpty(messageID)) return null;
        return first("message_id=?", messageID);
    }

    public WKMsg getWithClientMsgNO(String clientMsgNo) {
        if (TextUtils.isEmpty(clientMsgNo)) return null;
        return first("client_msg_no=?", clientMsgNo);
    }

    private WKMsg getWithClientSeq(long clientSeq) {
        return first("client_seq=?", String.valueOf(clientSeq));
    }

    /**
     * Up to limit messages of one content type, newest first, leaving out revoked and deleted ones;
     * oldestClientSeq 0 starts at the newest, otherwise the list continues below that clientSeq.
     */
    public List<WKMsg> getWithContentType(int type, long oldestClientSeq, int limit) {
        if (oldestClientSeq > 0) {
            // LIMIT is bound as text, hence the CAST. Order is local insertion order, not
            // timestamp: pass the last clientSeq of one page to get the rows below it.
            return query("type=? AND revoke=0 AND is_deleted=0 AND client_seq<?"
                            + " ORDER BY client_seq DESC LIMIT CAST(? AS INTEGER)",
                    String.valueOf(type), String.valueOf(oldestClientSeq), String.valueOf(limit));
        }
        return query("type=? AND revoke=0 AND is_deleted=0 ORDER BY client_seq DESC"
                + " LIMIT CAST(? AS INTEGER)", String.valueOf(type), String.valueOf(limit));
    }

    public void updateViewedAt(int viewed, long viewedAt, String clientMsgNo) {
        // Does nothing without a key. A refresh follows only if the row exists.
        if (TextUtils.isEmpty(clientMsgNo)) return;
        ContentValues values = new ContentValues();
        values.put("viewed", viewed);
        values.put("viewed_at", viewedAt);
        WKIM.getInstance().getDb().update("message", values, "client_msg_no=?", new String[]{clientMsgNo});
        WKMsg msg = getWithClientMsgNO(clientMsgNo);
        if (msg != null) refresh(msg, false);
    }

    /**
     * A message's media may be shown unless it is revoked, deleted, or a flame (burn after
     * reading) message already viewed; the stored state wins over the one passed in.
     */
    public boolean canAccessMessageMedia(WKMsg msg) {
        if (msg == null) return false;
        WKMsg stored = getWithClientMsgNO(msg.clientMsgNO);
        // The stored row overrides the caller's copy. For example, flame 1 with viewed 1 returns
        // false even if the passed copy says unviewed.
        if (stored != null) msg = stored;
        return msg.remoteExtra.revoke == 0 && msg.isDeleted == 0
                && !(msg.flame == 1 && msg.viewed == 1);
    }

    public void addOnRefreshMsgListener(String key, IRefreshMsg listener) {
        // Null keys or listeners are ignored; the same key replaces the earlier listener.
        if (key == null || listener == null) return;
        synchronized (refreshListeners) {
            refreshListeners.put(key, listener);
        }
    }

    public void removeRefreshMsgListener(String key) {
        synchronized (refreshListeners) {
            refreshListeners.remove(key);
        }
    }

    public void addOnSendMsgAckListener(String key, ISendACK listener) {
        // Same rules as the refresh listeners.
        if (key == null || listener == null) return;
        synchronized (ackListeners) {
            ackListeners.put(key, listener);
        }
    }

    private void refresh(WKMsg msg, boolean left) {
        if (msg == null) return;
        MainThread.post(() -> {
            List<IRefreshMsg> current;
            synchronized (refreshListeners) {
                // The snapshot is copied under the lock, so a listener may add or remove listeners
                // during its callback.
                current = new ArrayList<>(refreshListeners.values());
            }
            for (IRefreshMsg listener : current) listener.onRefresh(msg, left);
        });
    }

    /**
     * Stores the status only; callers post any refresh.
     */
    private void setStatus(long clientSeq, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        WKIM.getInstance().getDb().update("message", values, "client_seq=?",
                new String[]{String.valueOf(clientSeq)});
    }

    /** The columns that a send and a received message both set. */
    private static ContentValues values(WKMsg msg) {
        ContentValues values = new ContentValues();
        values.put("channel_id", msg.channelID);
        values.put("channel_type", msg.channelType);
        // Nulls become "" because from_uid is NOT NULL. A null channel_id reaches the NOT NULL
        // column unchanged.
        values.put("from_uid", msg.fromUID == null ? "" : msg.fromUID);
        values.put("type", msg.type);
        values.put("status", msg.status);
        values.put("timestamp", msg.timestamp);
        // A null setting stores receipt 0.
        values.put("receipt", msg.setting == null ? 0 : msg.setting.receipt);
        values.put("flame", msg.flame);
        return values;
    }

    private WKMsg first(String where, String... args) {
        // " LIMIT 1" is appended, so callers pass a plain condition with no ORDER or LIMIT of
        // their own.
        List<WKMsg> list = query(where + " LIMIT 1", args);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<WKMsg> query(String whereAndOrder, String... args) {
        List<WKMsg> list = new ArrayList<>();
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery(
                "SELECT " + COLUMNS + " FROM message WHERE " + whereAndOrder, args)) {
            while (cursor.moveToNext()) {
                WKMsg msg = new WKMsg();
                msg.clientSeq = cursor.getLong(0);
                msg.clientMsgNO = cursor.getString(1);
                msg.messageID = cursor.getString(2);
                msg.messageSeq = cursor.getLong(3);
                msg.channelID = cursor.getString(4);
                msg.channelType = (byte) cursor.getInt(5);
                msg.fromUID = cursor.getString(6);
                msg.type = cursor.getInt(7);
                msg.content = cursor.getString(8);
                msg.status = cursor.getInt(9);
                msg.timestamp = cursor.getLong(10);
                msg.setting.receipt = cursor.getInt(11);
                msg.flame = cursor.getInt(12);
                msg.viewed = cursor.getInt(13);
                msg.viewedAt = cursor.getLong(14);
                msg.remoteExtra.revoke = cursor.getInt(15);
                msg.isDeleted = cursor.getInt(16);
                msg.robotID = cursor.getString(17);
                // Decoded per row; null when the content type is not registered or the JSON is
                // bad.
                msg.baseContentMsgModel = getMsgContentModel(msg.content);
                list.add(msg);
            }
        }
        return list;
    }
}
