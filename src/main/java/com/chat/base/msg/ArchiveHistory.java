/*
 * Tags messages as historical archive entries through their local extra map, and stores each
 * user's choices to hide or delete archived history as boolean flags in one SharedPreferences
 * file. There are three flag shapes: a per-user "uid:all" flag, a per-channel
 * "uid:type:channel:clear" flag, and a per-message "uid:type:channel:delete:id" flag. The writers
 * always use the current uid from WKConfig, while the readers take the uid as a parameter, so
 * callers must pass that same uid to see what was written.
 */
package com.chat.base.msg;

import android.content.SharedPreferences;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKConfig;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.HashMap;

public final class ArchiveHistory {
    private static final String MARKER = "historical_archive";

    private ArchiveHistory() {
    }

    /**
     * A null message or a null extra map counts as not archived; the value is compared through
     * String.valueOf, so any stored value whose string form is "1" matches.
     */
    public static boolean isArchive(WKMsg msg) {
        return msg != null && msg.localExtraMap != null
                && "1".equals(String.valueOf(msg.localExtraMap.get(MARKER)));
    }

    public static void mark(WKMsg msg) {
        if (msg.localExtraMap == null) msg.localExtraMap = new HashMap<>();
        msg.localExtraMap.put(MARKER, "1");
    }

    /**
     * A missing map or key becomes the text "null", which fails parsing, so 0 means no recorded
     * sequence; msg itself must not be null.
     */
    public static int originalSeq(WKMsg msg) {
        try {
            return Integer.parseInt(String.valueOf(msg.localExtraMap == null ? null
                    : msg.localExtraMap.get("archive_original_seq")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static SharedPreferences prefs() {
        return WKBaseApplication.getInstance().application.getSharedPreferences(
                "archive_history_user_choices", 0);
    }

    /**
     * For example, uid "u1", type 2 and channel "g9" give "u1:2:g9".
     */
    private static String key(String uid, String channel, byte type) {
        return uid + ":" + type + ":" + channel;
    }

    /**
     * Returns true when this user hid everything or hid this one channel; per-message deletions
     * are checked separately by deleted.
     */
    public static boolean blocked(String uid, String channel, byte type) {
        return prefs().getBoolean(uid + ":all", false)
                || prefs().getBoolean(key(uid, channel, type) + ":clear", false);
    }

    public static void clearChannel(String channel, byte type) {
        prefs().edit().putBoolean(key(WKConfig.getInstance().getUid(), channel, type) + ":clear", true).apply();
    }

    public static void clearAll() {
        prefs().edit().putBoolean(WKConfig.getInstance().getUid() + ":all", true).apply();
    }

    /**
     * msg must be non-null; the flag is keyed by its channel, its channel type and its messageID.
     */
    public static void delete(WKMsg msg) {
        delete(msg.channelID, msg.channelType, msg.messageID);
    }

    public static void delete(String channel, byte type, String id) {
        prefs().edit().putBoolean(key(WKConfig.getInstance().getUid(), channel, type)
                + ":delete:" + id, true).apply();
    }

    public static boolean deleted(String uid, String channel, byte type, String id) {
        return prefs().getBoolean(key(uid, channel, type) + ":delete:" + id, false);
    }
}
