/*
 * Holds a single shared instance that writes a contact's friend flag through the application's
 * database helper.
 */
package com.chat.uikit.db;

import android.content.ContentValues;

import com.chat.base.WKBaseApplication;

public final class WKFriendStatusDB {
    /**
     * The nested holder class is initialized only on the first getInstance call, and the JVM's
     * class initialization makes that creation happen once even across threads.
     */
    private static final class Holder {
        private static final WKFriendStatusDB INSTANCE = new WKFriendStatusDB();
    }

    private WKFriendStatusDB() {
    }

    public static WKFriendStatusDB getInstance() {
        return Holder.INSTANCE;
    }

    public void updateFriendStatus(String uid, int isFriend) {
        ContentValues cv = new ContentValues();
        cv.put("is_friend", isFriend);
        // Sets is_friend on the user_contact rows whose uid equals the given uid, using a bound
        // argument rather than string concatenation.
        WKBaseApplication.getInstance().getDbHelper().update("user_contact", cv, "uid=?", new String[]{uid});
    }
}
