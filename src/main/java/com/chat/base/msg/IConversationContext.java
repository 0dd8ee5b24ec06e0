/*
 * The interface a chat screen implements so that message rows, providers and toolbar entries can
 * act on the chat without knowing its activity class: sending content, reading the channel,
 * driving the input box and title, scrolling the list, starting calls, handling pictures and
 * files, and closing the screen. ChatAdapter takes one in its constructor, and nothing is
 * implemented here.
 */
package com.chat.base.msg;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/** What a chat screen offers to the rows and toolbar entries drawn in it. */
public interface IConversationContext {
    void sendMessage(WKMessageContent messageContent);

    WKChannel getChatChannelInfo();

    void showMultipleChoice();

    void setTitleRightText(String text);

    void showEdit(WKMsg msg);

    void tipsMsg(String msg);

    void setEditContent(String content);

    AppCompatActivity getChatActivity();

    void hideSoftKeyboard();

    ChatAdapter getChatAdapter();

    void sendCardMsg();

    void onVideoCalling();

    void onAudioCalling();

    void chatRecyclerViewScrollToEnd();

    void deleteOperationMsg();

    void onChatAvatarClick(String fromUid, boolean isLongClick);

    void onViewPicture(boolean open);

    void onMsgViewed(WKMsg msg, int visibility);

    View getRecyclerViewLayout();

    boolean isShowChatActivity();

    void sendCrystalGiftMsg();

    void onFilePick();

    void closeActivity();
}
