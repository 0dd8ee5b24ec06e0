package com.chat.base.endpoint.entity;

import android.view.View;

import com.chat.base.msg.IConversationContext;

/** An entry of the chat screen's toolbar, from the "wk_chat_tool_bar" category. */
public class ChatToolBarMenu {
    public String sid;
    public int toolBarImageRecourseID;
    public int toolBarImageSelectedRecourseID;
    /** A panel that the entry opens below the input box, or null. */
    public View bottomView;
    public IChatToolBarListener iChatToolBarListener;
    public boolean isSelected;

    public ChatToolBarMenu(String sid, int toolBarImageRecourseID, int toolBarImageSelectedRecourseID, View bottomView,
                           IChatToolBarListener iChatToolBarListener) {
        this.sid = sid;
        this.toolBarImageRecourseID = toolBarImageRecourseID;
        this.toolBarImageSelectedRecourseID = toolBarImageSelectedRecourseID;
        this.bottomView = bottomView;
        this.iChatToolBarListener = iChatToolBarListener;
    }

    public interface IChatToolBarListener {
        void onChatToolBarClick(boolean isSelected, IConversationContext iConversationContext);
    }
}
