/*
 * Reads recent chats and unread counts straight from the IM layer's SQLite message table. queryAll
 * groups messages by channel, loads each channel's newest message through the message manager, and
 * counts unread messages against a per-user read mark kept in shared preferences. markRead writes
 * that mark, and getUnreadCount reads it back through getReadSeq and readKey. Other queries list
 * personal contacts, a channel's newest messages, and its highest server sequence.
 */
package com.chat.uikit.db;

import android.database.Cursor;

import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent chats, read from the IM layer's stored messages: one row per channel with its newest message, and
 * its unread count (messages from others after the newest one the user saw in the chat, a mark kept per
 * user and channel).
 */
public class ConversationDB {
    /**
     * One row of the chat list. unreadCount is taken when the row is built and does not update
     * afterwards.
     */
    public static class Conversation {
        public String channelID;
        public byte channelType;
        public WKMsg lastMsg;
        public int unreadCount;
    }

    private static final class Holder {
        private static final ConversationDB INSTANCE = new ConversationDB();
    }

    public static ConversationDB getInstance() {
        return Holder.INSTANCE;
    }

    private ConversationDB() {
    }

    public List<Conversation> queryAll() {
        List<Conversation> list = new ArrayList<>();
        // Picks each channel's newest non-deleted message as its highest client_seq. Channels come
        // ordered by that value, so the most recent chat is first.
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery("SELECT channel_id, channel_type, MAX(client_seq) AS seq"
                + " FROM message WHERE is_deleted=0 GROUP BY channel_id, channel_type ORDER BY seq DESC", null)) {
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation();
                conversation.channelID = cursor.getString(0);
                conversation.channelType = (byte) cursor.getInt(1);
                // Loads the full message by its client_seq through the message manager; null when
                // no row matches.
                conversation.lastMsg = getWithClientSeq(cursor.getLong(2));
                // Runs one more count query per channel, so a list of n channels costs about 2n +
                // 1 queries including the lookups of the newest messages.
                conversation.unreadCount = getUnreadCount(conversation.channelID, conversation.channelType);
                // Channels whose newest message cannot be loaded are dropped, even after their
                // unread count was computed.
                if (conversation.lastMsg != null) list.add(conversation);
            }
        }
        return list;
    }

    /** The people the user knows: those stored as channels and those talked with, by id. */
    public List<WKChannel> queryContacts() {
        List<WKChannel> list = new ArrayList<>();
        String personal = String.valueOf(WKChannelType.PERSONAL);
        // UNION removes duplicates, so someone both stored as a channel and messaged appears once.
        // The message side skips the user's own uid, and the whole result is sorted by channel_id.
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery("SELECT channel_id FROM channel WHERE channel_type=?"
                        + " UNION SELECT channel_id FROM message WHERE channel_type=? AND channel_id<>? ORDER BY channel_id",
                new String[]{personal, personal, WKConfig.getInstance().getUid()})) {
            while (cursor.moveToNext()) list.add(new WKChannel(cursor.getString(0), WKChannelType.PERSONAL));
        }
        return list;
    }

    /** The newest limit messages of a channel, oldest first. */
    public List<WKMsg> queryMessages(String channelID, byte channelType, int limit) {
        List<WKMsg> list = new ArrayList<>();
        // The limit is bound as a string like the other arguments and cast to INTEGER so that
        // LIMIT gets a number.
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery("SELECT client_seq FROM message"
                        + " WHERE channel_id=? AND channel_type=? AND is_deleted=0 ORDER BY client_seq DESC"
                        + " LIMIT CAST(? AS INTEGER)",
                new String[]{channelID, String.valueOf(channelType), String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                WKMsg msg = getWithClientSeq(cursor.getLong(0));
                // Rows arrive newest first, and inserting each at index 0 reverses them. For
                // example, with limit 3 and client_seq 10, 9, 8 the result is the messages for 8,
                // 9, 10.
                if (msg != null) list.add(0, msg);
            }
        }
        return list;
    }

    /** The highest message_seq the channel holds (0 when none came from the server yet). */
    public long getMaxMessageSeq(String channelID, byte channelType) {
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery("SELECT MAX(message_seq) FROM message"
                + " WHERE channel_id=? AND channel_type=?", new String[]{channelID, String.valueOf(channelType)})) {
            // MAX over no rows still yields one row, so the 0 branch covers only an empty cursor.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public int getUnreadCount(String channelID, byte channelType) {
        // Counts non-deleted messages not sent by the current user whose client_seq is above the
        // stored read mark. For example, with a mark of 40, messages 41 and 42 from others and 43
        // from the user give 2.
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery("SELECT COUNT(*) FROM message WHERE channel_id=?"
                        + " AND channel_type=? AND from_uid<>? AND is_deleted=0 AND client_seq>?",
                new String[]{channelID, String.valueOf(channelType), WKConfig.getInstance().getUid(),
                        String.valueOf(getReadSeq(channelID, channelType))})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Everything of the channel stored so far counts as read. */
    public void markRead(String channelID, byte channelType) {
        // Stores the channel's highest client_seq as the read mark, deleted messages included.
        // getUnreadCount then counts only messages stored after this call.
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery("SELECT MAX(client_seq) FROM message"
                + " WHERE channel_id=? AND channel_type=?", new String[]{channelID, String.valueOf(channelType)})) {
            if (cursor.moveToFirst()) {
                WKSharedPreferencesUtil.getInstance().putSP(readKey(channelID, channelType),
                        String.valueOf(cursor.getLong(0)));
            }
        }
    }

    private long getReadSeq(String channelID, byte channelType) {
        try {
            // A missing mark reads as "0", and a value that does not parse also gives 0, so every
            // stored message from others counts as unread.
            return Long.parseLong(WKSharedPreferencesUtil.getInstance().getSP(readKey(channelID, channelType), "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readKey(String channelID, byte channelType) {
        // The current uid is part of the key, so each account signed in on the device keeps its
        // own read marks.
        return "wk_read_seq_" + WKConfig.getInstance().getUid() + "_" + channelType + "_" + channelID;
    }

    private WKMsg getWithClientSeq(long clientSeq) {
        // client_seq is only used to find client_msg_no; the message object itself comes from the
        // message manager.
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery("SELECT client_msg_no FROM message WHERE client_seq=?",
                new String[]{String.valueOf(clientSeq)})) {
            return cursor.moveToFirst() ? WKIM.getInstance().getMsgManager().getWithClientMsgNO(cursor.getString(0)) : null;
        }
    }
}
