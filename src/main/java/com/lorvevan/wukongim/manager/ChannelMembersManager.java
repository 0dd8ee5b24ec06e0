/*
 * Reads and writes group membership rows in the channel_member table of the database that WKIM
 * holds open. The one-member and whole-channel lookups share a private query that binds channel id
 * and type first and then appends any further condition. Saves write a whole batch in one
 * transaction, replacing rows that have the same channel, type and member uid.
 */
package com.lorvevan.wukongim.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelMember;

import java.util.ArrayList;
import java.util.List;

/** The channel_member table: who is in each group, with name, remark and role. */
public class ChannelMembersManager {

    /** The stored member, or null when none is stored. */
    public WKChannelMember getMember(String channelID, byte channelType, String uid) {
        if (channelID == null || uid == null) return null;
        // Arguments must follow the placeholder order: channel_id and channel_type from the base
        // query, then member_uid from the appended condition.
        List<WKChannelMember> found = query(" AND member_uid=?", channelID, String.valueOf(channelType), uid);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored members of the channel. */
    public List<WKChannelMember> getMembers(String channelID, byte channelType) {
        return query("", channelID, String.valueOf(channelType));
    }

    /**
     * where is appended raw after the two base conditions, so args[0] must be the channel id and
     * args[1] the channel type as text.
     */
    private List<WKChannelMember> query(String where, String... args) {
        List<WKChannelMember> members = new ArrayList<>();
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery(
                "SELECT member_name, member_remark, remark, role, member_avatar_cache_key, status, member_uid"
                        + " FROM channel_member WHERE channel_id=? AND channel_type=?" + where, args)) {
            while (cursor.moveToNext()) {
                WKChannelMember member = new WKChannelMember();
                // Channel id and type come from the arguments rather than the row. parseByte
                // reverses String.valueOf, e.g. type 2 becomes "2" and back to 2.
                member.channelID = args[0];
                member.channelType = Byte.parseByte(args[1]);
                member.memberUID = cursor.getString(6);
                member.memberName = cursor.getString(0);
                member.memberRemark = cursor.getString(1);
                member.remark = cursor.getString(2);
                member.role = cursor.getInt(3);
                member.memberAvatarCacheKey = cursor.getString(4);
                member.status = cursor.getInt(5);
                members.add(member);
            }
        }
        return members;
    }

    public void saveOrUpdateChannelMembers(List<WKChannelMember> members) {
        SQLiteDatabase db = WKIM.getInstance().getDb();
        // An exception inside the loop skips setTransactionSuccessful, so endTransaction rolls
        // back the whole batch.
        db.beginTransaction();
        try {
            for (WKChannelMember member : members) {
                ContentValues values = new ContentValues();
                values.put("channel_id", member.channelID);
                values.put("channel_type", member.channelType);
                values.put("member_uid", member.memberUID);
                // Nulls become "" because these columns are NOT NULL.
                values.put("member_name", member.memberName == null ? "" : member.memberName);
                values.put("member_remark", member.memberRemark == null ? "" : member.memberRemark);
                values.put("remark", member.remark == null ? "" : member.remark);
                values.put("role", member.role);
                values.put("status", member.status);
                values.put("member_avatar_cache_key",
                        member.memberAvatarCacheKey == null ? "" : member.memberAvatarCacheKey);
                // Replace deletes any row with the same channel, type and member uid and inserts
                // this one, so every column comes from this member.
                db.insertWithOnConflict("channel_member", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
