package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/** Handed to "chat_show_choose_chat": the content to forward and whom to tell the chosen chats. */
public class ChooseChatMenu {
    public ChatChooseContacts mChatChooseContacts;
    public WKMessageContent messageContent;

    public ChooseChatMenu(ChatChooseContacts chatChooseContacts, WKMessageContent messageContent) {
        this.mChatChooseContacts = chatChooseContacts;
        this.messageContent = messageContent;
    }
}
