package com.lorvevan.wukongim.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;

/** The channel table: names and settings of the people and groups the user talks with. */
public class ChannelManager {

    /** The stored channel, or null when none is stored. */
    public WKChannel getChannel(String channelID, byte channelType) {
        if (channelID == null) return null;
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery(
                "SELECT channel_name, channel_remark, receipt FROM channel"
                        + " WHERE channel_id=? AND channel_type=?",
                new String[]{channelID, String.valueOf(channelType)})) {
            if (!cursor.moveToFirst()) return null;
            WKChannel channel = new WKChannel(channelID, channelType);
            channel.channelName = cursor.getString(0);
            channel.channelRemark = cursor.getString(1);
            channel.receipt = cursor.getInt(2);
            return channel;
        }
    }

    public void saveOrUpdateChannel(WKChannel channel) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channel.channelID);
        values.put("channel_type", channel.channelType);
        values.put("channel_name", channel.channelName == null ? "" : channel.channelName);
        values.put("channel_remark", channel.channelRemark == null ? "" : channel.channelRemark);
        values.put("receipt", channel.receipt);
        WKIM.getInstance().getDb().insertWithOnConflict("channel", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
