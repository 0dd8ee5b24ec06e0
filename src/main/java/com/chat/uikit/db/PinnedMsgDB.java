/*
 * Keeps pinned-message records for group channels in a pinned_message table inside the IM layer's
 * database. Every public call goes through db(), which creates the table if needed. save upserts
 * records keyed by message_id, getAll lists a channel's pins that are not deleted, and
 * getMaxVersion gives the highest version stored, counting deleted records too.
 */
package com.chat.uikit.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.chat.uikit.message.pinned.PinnedMessage;
import com.lorvevan.wukongim.WKIM;

import java.util.ArrayList;
import java.util.List;

/**
 * The pinned records of the user's groups, kept in the user's IM store beside the messages they pin. Unpinned
 * records stay with is_deleted = 1 so the channel's version keeps moving forward.
 */
public final class PinnedMsgDB {
    private static final class Holder {
        private static final PinnedMsgDB INSTANCE = new PinnedMsgDB();
    }

    public static PinnedMsgDB getInstance() {
        return Holder.INSTANCE;
    }

    private PinnedMsgDB() {
    }

    /**
     * Runs CREATE TABLE IF NOT EXISTS on every access, so any method works on a store where the
     * table does not exist yet.
     */
    private SQLiteDatabase db() {
        SQLiteDatabase db = WKIM.getInstance().getDb();
        db.execSQL("CREATE TABLE IF NOT EXISTS pinned_message (message_id TEXT PRIMARY KEY NOT NULL,"
                + " message_seq INTEGER NOT NULL DEFAULT 0, channel_id TEXT NOT NULL, channel_type INTEGER NOT NULL,"
                + " version INTEGER NOT NULL DEFAULT 0, is_deleted INTEGER NOT NULL DEFAULT 0)");
        return db;
    }

    public void save(List<PinnedMessage> list) {
        // A null list is ignored. Null entries, and entries without message_id (the primary key),
        // are skipped one by one.
        if (list == null) return;
        SQLiteDatabase db = db();
        for (PinnedMessage pinned : list) {
            if (pinned == null || pinned.message_id == null) continue;
            ContentValues values = new ContentValues();
            values.put("message_id", pinned.message_id);
            values.put("message_seq", pinned.message_seq);
            values.put("channel_id", pinned.channel_id);
            values.put("channel_type", pinned.channel_type);
            values.put("version", pinned.version);
            values.put("is_deleted", pinned.is_deleted);
            // message_id is the primary key, so a record for an already stored message replaces
            // the old row. A later record with is_deleted set to 1 therefore hides the pin while
            // keeping its version.
            db.insertWithOnConflict("pinned_message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The channel's pins that stand, newest first. */
    public List<PinnedMessage> getAll(String channelId, byte channelType) {
        List<PinnedMessage> list = new ArrayList<>();
        // Newest pins come first, ordered by version. Only message_id, message_seq and version are
        // read.
        try (Cursor cursor = db().rawQuery("SELECT message_id, message_seq, version FROM pinned_message"
                        + " WHERE channel_id=? AND channel_type=? AND is_deleted=0 ORDER BY version DESC",
                new String[]{channelId, String.valueOf(channelType)})) {
            while (cursor.moveToNext()) {
                PinnedMessage pinned = new PinnedMessage();
                pinned.message_id = cursor.getString(0);
                pinned.message_seq = cursor.getLong(1);
                pinned.version = cursor.getLong(2);
                // The channel fields are filled from the arguments, because the query already
                // limited the rows to that channel.
                pinned.channel_id = channelId;
                pinned.channel_type = channelType;
                list.add(pinned);
            }
        }
        return list;
    }

    /** The newest version the channel's records have reached, 0 for none. */
    public long getMaxVersion(String channelId, byte channelType) {
        // Deleted rows are not filtered out, so unpinned records still count towards the maximum.
        // MAX over no rows returns a single NULL row.
        try (Cursor cursor = db().rawQuery("SELECT MAX(version) FROM pinned_message WHERE channel_id=? AND channel_type=?",
                new String[]{channelId, String.valueOf(channelType)})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public void deleteWithMessageID(String messageId) {
        // Removes the row outright, not by marking it deleted, so this record's version no longer
        // counts towards getMaxVersion.
        db().delete("pinned_message", "message_id=?", new String[]{messageId});
    }
}
