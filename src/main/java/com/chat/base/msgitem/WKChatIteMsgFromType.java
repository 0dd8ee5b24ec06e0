package com.chat.base.msgitem;

/** Whether a chat item is one this user sent or one received. */
public enum WKChatIteMsgFromType {
    SEND, RECEIVED
}
