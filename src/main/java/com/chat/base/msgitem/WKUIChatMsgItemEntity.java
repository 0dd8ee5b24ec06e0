package com.chat.base.msgitem;

import com.chat.base.msg.IConversationContext;
import com.lorvevan.wukongim.entity.WKMsg;

/** One row of a chat list: the message and its neighbours, which decide the bubble's shape. */
public class WKUIChatMsgItemEntity {
    public WKMsg wkMsg;
    public WKUIChatMsgItemEntity previousMsg;
    public WKUIChatMsgItemEntity nextMsg;
    public IConversationContext iConversationContext;
    public int memberCount;
    public boolean showNickName;
    public boolean isChoose;
    /** Drawn as a pinned message (the pinned list) rather than as a chat bubble. */
    public boolean isShowPinnedMessage;

    public WKUIChatMsgItemEntity(IConversationContext iConversationContext, WKMsg wkMsg) {
        this.iConversationContext = iConversationContext;
        this.wkMsg = wkMsg;
    }
}
