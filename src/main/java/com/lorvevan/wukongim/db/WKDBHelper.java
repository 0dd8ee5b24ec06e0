/*
 * Creates the per-user SQLite schema that the managers read and write: a message table keyed
 * locally by client_seq and unique by client_msg_no, a channel table keyed by id and type, and a
 * channel_member table keyed by channel and member. The helper only names the file and defines the
 * schema. The managers get the open database through WKIM and run their own queries against these
 * columns.
 */
package com.lorvevan.wukongim.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The IM store of one logged-in user: file "wk_im_<uid>.db" in the app's database folder, so each
 * account keeps its own messages and channels across restarts.
 */
public final class WKDBHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the file and calls
     * onUpgrade only when this number is higher.
     */
    private static final int VERSION = 1;

    /**
     * Statements run in array order, so each index must come after its table. The NOT NULL DEFAULT
     * columns let inserts leave them out. The composite primary keys are the rows that the
     * managers' CONFLICT_REPLACE writes overwrite.
     */
    private static final String[] SCHEMA = {
            // client_seq is the local id; message_id and message_seq come with the server's ack
            // (sent messages) or with the message (received ones).
            "CREATE TABLE message ("
                    + "client_seq INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "client_msg_no TEXT NOT NULL UNIQUE,"
                    + "message_id TEXT NOT NULL DEFAULT '',"
                    + "message_seq INTEGER NOT NULL DEFAULT 0,"
                    + "channel_id TEXT NOT NULL,"
                    + "channel_type INTEGER NOT NULL,"
                    + "from_uid TEXT NOT NULL DEFAULT '',"
                    + "type INTEGER NOT NULL DEFAULT 0,"
                    + "content TEXT NOT NULL DEFAULT '',"
                    + "status INTEGER NOT NULL DEFAULT 0,"
                    + "timestamp INTEGER NOT NULL DEFAULT 0,"
                    + "receipt INTEGER NOT NULL DEFAULT 0,"
                    + "flame INTEGER NOT NULL DEFAULT 0,"
                    + "viewed INTEGER NOT NULL DEFAULT 0,"
                    + "viewed_at INTEGER NOT NULL DEFAULT 0,"
                    + "revoke INTEGER NOT NULL DEFAULT 0,"
                    + "is_deleted INTEGER NOT NULL DEFAULT 0,"
                    + "robot_id TEXT NOT NULL DEFAULT '',"
                    + "local_extra TEXT NOT NULL DEFAULT '')",
            "CREATE INDEX message_channel ON message (channel_id, channel_type)",
            "CREATE INDEX message_type ON message (type)",
            "CREATE INDEX message_id ON message (message_id)",
            "CREATE TABLE channel ("
                    + "channel_id TEXT NOT NULL,"
                    + "channel_type INTEGER NOT NULL,"
                    + "channel_name TEXT NOT NULL DEFAULT '',"
                    + "channel_remark TEXT NOT NULL DEFAULT '',"
                    + "receipt INTEGER NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY (channel_id, channel_type))",
            "CREATE TABLE channel_member ("
                    + "channel_id TEXT NOT NULL,"
                    + "channel_type INTEGER NOT NULL,"
                    + "member_uid TEXT NOT NULL,"
                    + "member_name TEXT NOT NULL DEFAULT '',"
                    + "member_remark TEXT NOT NULL DEFAULT '',"
                    + "remark TEXT NOT NULL DEFAULT '',"
                    + "role INTEGER NOT NULL DEFAULT 0,"
                    + "member_avatar_cache_key TEXT NOT NULL DEFAULT '',"
                    + "status INTEGER NOT NULL DEFAULT 1,"
                    + "PRIMARY KEY (channel_id, channel_type, member_uid))",
    };

    public WKDBHelper(Context context, String uid) {
        // The uid goes in as given, so uid "u42" gives "wk_im_u42.db". The file is opened lazily
        // when the database is first requested, not here.
        super(context, "wk_im_" + uid + ".db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this once, when the file is first created, inside a transaction,
        // so a failing statement leaves no partial schema.
        for (String statement : SCHEMA) db.execSQL(statement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
