/*
 * Shows a text message as a bubble row. getItemViewType declares type 1, and getChatViewItem
 * inflates the text layout. setData fills that layout from the message's decoded content, then
 * sets the bubble background and the long-press handler. resetCellBackground also works on its
 * own, because the bubble shape depends on the neighbouring messages as well as this one.
 */
package com.chat.uikit.chat.provider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.base.views.BubbleLayout;
import com.chat.uikit.R;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/** Text messages (type 1); ChatAdapter also draws a content type with no row of its own here, by its display text. */
public class WKTextProvider extends WKChatBaseProvider {

    @Override
    public int getItemViewType() {
        // This value is also passed to BubbleLayout.setAll in resetCellBackground, so the bubble
        // is styled for this row type.
        return 1;
    }

    @Override
    protected View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType from) {
        return LayoutInflater.from(context).inflate(R.layout.chat_item_text, parentView, false);
    }

    @Override
    protected void setData(int adapterPosition, View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity,
                           WKChatIteMsgFromType from) {
        WKMessageContent content = uiChatMsgItemEntity.wkMsg.baseContentMsgModel;
        TextView contentTv = parentView.findViewById(R.id.contentTv);
        // A message whose content did not decode (baseContentMsgModel null) still gets a row,
        // showing the localized unknown-message text instead of failing.
        contentTv.setText(content == null ? context.getString(R.string.msg_unknown) : content.getDisplayContent());
        // Runs after the text is set; the background depends on previousMsg and nextMsg as well as
        // this message.
        resetCellBackground(parentView, uiChatMsgItemEntity, from);
        // The long-press handler is attached to contentTv itself, not to the whole row view.
        addLongClick(contentTv, uiChatMsgItemEntity);
    }

    @Override
    public void resetCellBackground(View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity, WKChatIteMsgFromType from) {
        BubbleLayout bubbleLayout = parentView.findViewById(R.id.bubbleLayout);
        // The background type comes from this message and both neighbours, so inserting or
        // removing a neighbour can change this row's shape.
        bubbleLayout.setAll(getMsgBgType(uiChatMsgItemEntity.previousMsg, uiChatMsgItemEntity.wkMsg,
                uiChatMsgItemEntity.nextMsg), from, getItemViewType());
    }
}
