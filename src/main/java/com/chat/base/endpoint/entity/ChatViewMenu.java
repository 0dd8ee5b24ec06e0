/*
 * Carries the arguments for opening a chat screen as public fields, set once by the constructor.
 * Nothing is checked or defaulted.
 */
package com.chat.base.endpoint.entity;

import android.app.Activity;

/** Handed to "chat_show_chat_view": the conversation to open. */
public class ChatViewMenu {
    public Activity activity;
    public String channelID;
    /**
     * Read as in WKConstants.getAvatarURL, where 2 means a group and any other value means a
     * person.
     */
    public byte channelType;
    public long tipMsgOrderSeq;
    public boolean isNewTask;

    public ChatViewMenu(Activity activity, String channelID, byte channelType, long tipMsgOrderSeq,
                        boolean isNewTask) {
        this.activity = activity;
        this.channelID = channelID;
        this.channelType = channelType;
        this.tipMsgOrderSeq = tipMsgOrderSeq;
        this.isNewTask = isNewTask;
    }
}
