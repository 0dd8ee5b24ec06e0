package com.lorvevan.wukongim.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.interfaces.IGetChannelInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The channel table: names and settings of the people and groups the user talks with. */
public class ChannelManager {
    private volatile IGetChannelInfo channelInfoSource;

    /** Set by the app: where the info of a channel not stored yet comes from. */
    public void addOnGetChannelInfoListener(IGetChannelInfo source) {
        channelInfoSource = source;
    }

    /** Fetches each of the channels that is not stored yet, then runs then; at once when none is missing. */
    public void fetchMissing(Collection<WKChannel> channels, Runnable then) {
        IGetChannelInfo source = channelInfoSource;
        List<WKChannel> missing = new ArrayList<>();
        for (WKChannel channel : channels) {
            if (source != null && getChannel(channel.channelID, channel.channelType) == null) missing.add(channel);
        }
        if (missing.isEmpty()) {
            then.run();
            return;
        }
        AtomicInteger left = new AtomicInteger(missing.size());
        for (WKChannel channel : missing) {
            source.onGetChannelInfo(channel.channelID, channel.channelType, () -> {
                if (left.decrementAndGet() == 0) then.run();
            });
        }
    }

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
