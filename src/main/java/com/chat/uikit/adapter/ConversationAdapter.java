/*
 * Binds each stored conversation to one item_conversation_layout row. The static channelName also
 * gives ChatActivity its title.
 */
package com.chat.uikit.adapter;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;
import com.chat.uikit.db.ConversationDB;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/** Rows of recent chats: avatar, name, the newest message, its time and the unread badge. */
public class ConversationAdapter extends BaseQuickAdapter<ConversationDB.Conversation, BaseViewHolder> {
    public ConversationAdapter() {
        super(R.layout.item_conversation_layout);
    }

    @Override
    protected void convert(BaseViewHolder holder, ConversationDB.Conversation item) {
        holder.<AvatarView>getView(R.id.avatarView).showAvatar(item.channelID, item.channelType);
        holder.setText(R.id.nameTv, channelName(item.channelID, item.channelType));
        // lastMsg is read without a null check; only its missing content falls back to
        // msg_unknown.
        WKMessageContent content = item.lastMsg.baseContentMsgModel;
        holder.setText(R.id.contentTv, content == null ? getContext().getString(R.string.msg_unknown)
                : content.getDisplayContent());
        // The timestamp is in seconds, hence the × 1000 to milliseconds; only the 24-hour time is
        // shown, with no date.
        holder.setText(R.id.timeTv, DateFormat.format("HH:mm", item.lastMsg.timestamp * 1000));
        // The badge hides at zero or below; above 99 it reads "99+", e.g. 150 shows "99+" and 42
        // shows "42".
        holder.setGone(R.id.unreadTv, item.unreadCount <= 0);
        holder.setText(R.id.unreadTv, item.unreadCount > 99 ? "99+" : String.valueOf(item.unreadCount));
    }

    /** The remark, else the name, of a stored channel; else its id. */
    public static String channelName(String channelID, byte channelType) {
        // A remark wins over the name; an unknown channel or an empty name falls back to the id,
        // e.g. "u123".
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(channelID, channelType);
        if (channel != null && !TextUtils.isEmpty(channel.channelRemark)) return channel.channelRemark;
        return channel == null || TextUtils.isEmpty(channel.channelName) ? channelID : channel.channelName;
    }
}
