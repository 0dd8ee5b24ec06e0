/*
 * ChatAdapter hands each bind to convert, which fills the shared parts of chat_item_base_layout
 * from the message and whether it was sent or received. convert then reuses or inflates the
 * subclass's body in viewContentLayout and calls setData. Static helpers resolve the sending side
 * and a sender's display name. getMsgBgType groups runs of messages by sender, and addLongClick
 * attaches the pin, forward and collect menu. A provider keeps the last adapter and context set on
 * it, so it must be set before convert is called.
 */
package com.chat.base.msgitem;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.content.Context;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.R;
import com.chat.base.config.WKConfig;
import com.chat.base.databinding.ChatItemBaseLayoutBinding;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatChooseContacts;
import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.base.endpoint.entity.MsgConfig;
import com.chat.base.msg.ChatAdapter;
import com.chat.base.entity.PopupMenuItem;
import com.chat.base.utils.WKDialogUtils;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat row: chat_item_base_layout, which ChatAdapter inflates for every row, (avatar, sender name, time, send state) around the body that the
 * subclass inflates into viewContentLayout and fills in setData.
 */
public abstract class WKChatBaseProvider {
    /** The chat screen, set by the ChatAdapter that draws with this provider. */
    public Context context;
    /**
     * ChatAdapter sets this on holder creation and again on every bind.
     */
    private ChatAdapter adapter;

    /** The message content type this row draws. */
    public abstract int getItemViewType();

    public Context getContext() {
        return context;
    }

    public ChatAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ChatAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    /**
     * Called only when the content layout is empty or was built for the other direction; the view
     * it returns must not already have a parent, since convert adds it itself.
     */
    protected abstract View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType from);

    /**
     * Called on every bind, often with a view reused from an earlier message of the same
     * direction, so each field must be set again.
     */
    protected abstract void setData(int adapterPosition, View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity,
                                    WKChatIteMsgFromType from);

    /** Redraws only the bubble's shape after a neighbour changed. */
    public void resetCellBackground(View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity, WKChatIteMsgFromType from) {
    }

    public void convert(BaseViewHolder helper, WKUIChatMsgItemEntity item) {
        // Binds to the row's already inflated base layout instead of inflating a new one.
        ChatItemBaseLayoutBinding binding = ChatItemBaseLayoutBinding.bind(helper.itemView);
        WKMsg msg = item.wkMsg;
        WKChatIteMsgFromType from = getFromType(msg);
        boolean received = from == WKChatIteMsgFromType.RECEIVED;
        // Multiple choice is never shown from here; the checkbox is hidden on every bind.
        binding.checkBox.setVisibility(View.GONE);
        binding.viewGroupLayout.setGravity(received ? Gravity.START : Gravity.END);
        binding.avatarView.setVisibility(received ? View.VISIBLE : View.GONE);
        if (received) binding.avatarView.showAvatar(msg.fromUID, WKChannelType.PERSONAL);
        // Sender names appear only on received messages in group chats.
        boolean showName = received && msg.channelType == WKChannelType.GROUP;
        binding.receivedNameTv.setVisibility(showName ? View.VISIBLE : View.GONE);
        if (showName) binding.receivedNameTv.setText(senderName(msg.fromUID));
        // msg.timestamp is in seconds; multiplying by 1000 gives the milliseconds DateFormat
        // expects.
        binding.messageTimeTv.setText(DateFormat.format("HH:mm", msg.timestamp * 1000));
        binding.messagePinnedIv.setVisibility(item.isShowPinnedMessage ? View.VISIBLE : View.GONE);
        // Only messages this user sent that have not succeeded show a label: sending while
        // STATUS_SENDING, and the failed text for any other status.
        boolean unsettled = !received && msg.status != WKMsg.STATUS_SUCCESS;
        binding.messageReceiptStatusTv.setVisibility(unsettled ? View.VISIBLE : View.GONE);
        if (unsettled) binding.messageReceiptStatusTv.setText(msg.status == WKMsg.STATUS_SENDING
                ? R.string.msg_status_sending : R.string.msg_status_fail);
        FrameLayout contentLayout = binding.viewContentLayout;
        // The tag records which direction the body was inflated for; when a recycled row that last
        // showed a sent message now binds a received one, SEND differs from RECEIVED and the body
        // is rebuilt.
        View content = contentLayout.getChildCount() > 0 && contentLayout.getTag() == from
                ? contentLayout.getChildAt(0) : null;
        if (content == null) {
            contentLayout.removeAllViews();
            content = getChatViewItem(contentLayout, from);
            contentLayout.addView(content);
            contentLayout.setTag(from);
        }
        setData(helper.getBindingAdapterPosition(), content, item, from);
    }

    public static WKChatIteMsgFromType getFromType(WKMsg msg) {
        // When neither side has a uid, TextUtils.equals treats them as equal, so the message
        // counts as sent.
        return TextUtils.equals(msg.fromUID, WKConfig.getInstance().getUid())
                ? WKChatIteMsgFromType.SEND : WKChatIteMsgFromType.RECEIVED;
    }

    /** A person's name as the chat shows it: remark, then name, then uid. */
    public static String senderName(String uid) {
        // A missing channel, or one with neither remark nor name, falls back to the raw uid.
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(uid, WKChannelType.PERSONAL);
        if (channel == null) return uid;
        if (!TextUtils.isEmpty(channel.channelRemark)) return channel.channelRemark;
        return TextUtils.isEmpty(channel.channelName) ? uid : channel.channelName;
    }

    /** A message's place in the run of messages from its sender: single, top, center or bottom. */
    protected WKMsgBgType getMsgBgType(WKUIChatMsgItemEntity previous, WKMsg current, WKUIChatMsgItemEntity next) {
        // Null neighbours, or neighbours without a message, count as a different sender; for A, A,
        // B the middle A gets bottom, and for B, A, A it gets top.
        boolean joinsPrevious = sameSender(previous, current);
        boolean joinsNext = sameSender(next, current);
        if (joinsPrevious && joinsNext) return WKMsgBgType.center;
        if (joinsPrevious) return WKMsgBgType.bottom;
        if (joinsNext) return WKMsgBgType.top;
        return WKMsgBgType.single;
    }

    private static boolean sameSender(WKUIChatMsgItemEntity other, WKMsg current) {
        return other != null && other.wkMsg != null && current != null
                && TextUtils.equals(other.wkMsg.fromUID, current.fromUID);
    }

    /** A long press offers pin or unpin (a group's messages), forward and collect. */
    protected void addLongClick(View view, WKUIChatMsgItemEntity uiChatMsgItemEntity) {
        WKMsg msg = uiChatMsgItemEntity.wkMsg;
        // Above the items, the emoji strip where this message type's MsgConfig allows reactions; 收藏 where it allows that,
        // and with no MsgConfig for the types that my collections list: text 1, image 2, voice 4 and video 5.
        Object config = EndpointManager.getInstance().invoke("msg_config" + msg.type, null);
        // With no MsgConfig registered for the type, the reaction strip is shown.
        boolean reactions = !(config instanceof MsgConfig) || ((MsgConfig) config).isCanShowReaction;
        boolean collection = config instanceof MsgConfig ? ((MsgConfig) config).isCanCollection
                : msg.type == 1 || msg.type == 2 || msg.type == 4 || msg.type == 5;
        // The menu is built afresh on each long press, so the pin label reflects the pins held at
        // that moment.
        view.setOnLongClickListener(v -> {
            List<PopupMenuItem> items = new ArrayList<>();
            // Pin and unpin are offered only for group messages.
            if (msg.channelType == WKChannelType.GROUP) {
                items.add(new PopupMenuItem(v.getContext().getString(isPinned(msg) ? R.string.msg_unpin : R.string.msg_pin), 0,
                        () -> EndpointManager.getInstance().invoke("chat_group_pinned_action", msg)));
            }
            // Forward and collect both need the decoded content; without it, only the group pin
            // item can appear.
            if (msg.baseContentMsgModel != null) {
                items.add(new PopupMenuItem(v.getContext().getString(R.string.base_forward), 0, () ->
                        EndpointManager.getInstance().invoke("chat_show_choose_chat", new ChooseChatMenu(
                                new ChatChooseContacts(channels -> {
                                    // The same content object is sent to each chosen channel.
                                    for (WKChannel channel : channels) {
                                        WKIM.getInstance().getMsgManager().sendMessage(msg.baseContentMsgModel,
                                                null, channel.channelID, channel.channelType);
                                    }
                                }), msg.baseContentMsgModel))));
                if (collection) {
                    items.add(new PopupMenuItem(v.getContext().getString(R.string.msg_collect), 0,
                            () -> EndpointManager.getInstance().invoke("msg_collect", msg)));
                }
            }
            // With reactions off, the popup gets no emoji strip; returning true consumes the
            // press, so no click follows it.
            WKDialogUtils.getInstance().showScreenPopup(v, reactions ? new StickerMessagePopItemView(v.getContext()) : null, items);
            return true;
        });
    }

    /** Whether the message is among the pins of the group chat on screen ("chat_group_get_pinned_entity"). */
    private static boolean isPinned(WKMsg msg) {
        // Anything other than a list, including null, means nothing is pinned; a match is found by
        // messageID alone.
        Object pinned = EndpointManager.getInstance().invoke("chat_group_get_pinned_entity", null);
        if (!(pinned instanceof List)) return false;
        for (Object other : (List<?>) pinned) {
            if (other instanceof WKMsg && TextUtils.equals(((WKMsg) other).messageID, msg.messageID)) return true;
        }
        return false;
    }
}
