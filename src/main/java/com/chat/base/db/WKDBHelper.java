/*
 * Opens wk_app.db at version 1 and creates a single user_contact table keyed by uid, where
 * is_friend reads 0 for a row that omits it. Writes go through update, which fetches the writable
 * database on each call and returns the number of rows changed.
 */
package com.chat.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's own database: the contacts' friend status. */
public class WKDBHelper extends SQLiteOpenHelper {
    private static final String NAME = "wk_app.db";
    private static final int VERSION = 1;

    public WKDBHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user_contact (uid TEXT PRIMARY KEY NOT NULL, is_friend INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }
}
