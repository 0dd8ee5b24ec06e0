/*
 * Shows a group's pinned messages as a read-only list and lets the user clear all of them.
 * initPresenter fetches the pinned messages through an endpoint, and setTitle uses their count in
 * the title. initData converts each message into a chat UI item and hands the list to a
 * ChatAdapter. The clear button opens a confirmation dialog, then calls PinnedModel, then closes
 * the screen and fires an update notification on success. The activity serves as the
 * IConversationContext for the adapter, but most of those callbacks have empty bodies.
 */
package com.chat.uikit.message.pinned;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.msg.ChatAdapter;
import com.chat.base.msg.IConversationContext;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.base.net.ICommonListener;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.chat.manager.WKIMUtils;
import com.chat.uikit.databinding.ActGroupPinnedMsgDetailLayoutBinding;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import java.util.ArrayList;
import java.util.List;

public class ChatGroupPinnedDetailActivity extends WKBaseActivity<ActGroupPinnedMsgDetailLayoutBinding> implements IConversationContext {
    /**
     * Set once in initPresenter; both setTitle and initData call size() on it, so it must be
     * assigned before either of them runs.
     */
    List<? extends WKMsg> pinnedMsg;
    private ChatAdapter chatAdapter;
    private String channelId;
    private byte channelType;

    @Override
    protected ActGroupPinnedMsgDetailLayoutBinding getViewBinding() {

        return ActGroupPinnedMsgDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initPresenter() {

        // The endpoint result is cast to a raw List with no check, so its elements must be WKMsg
        // instances for the conversion in initData to work.
        pinnedMsg = (List) EndpointManager.getInstance().invoke("chat_group_get_pinned_entity", null);
    }

    @Override
    protected void setTitle(TextView titleTv) {
        // The title is filled from a format string with the message count as text, so three pinned
        // messages fill it with "3".
        titleTv.setText(getString(com.chat.uikit.R.string.pinned_msg_detail_title,String.valueOf(pinnedMsg.size())));
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // channelId and channelType are only read later by the clear-all request, which passes
        // them to PinnedModel.
        channelId = intent.getStringExtra("channelId");
        // defaults to the group channel type
        channelType = intent.getByteExtra("channelType", WKChannelType.GROUP);
        // The pinnedMessage adapter type is passed here, and each item is also flagged in the loop
        // below.
        chatAdapter = new ChatAdapter(this, ChatAdapter.AdapterType.pinnedMessage);
        List<WKUIChatMsgItemEntity> uiMsg = new ArrayList<>();
        // An empty list skips the member-count endpoint entirely and leaves the adapter with an
        // empty list.
        if (pinnedMsg.size() > 0) {
            // The member count is fetched once before the loop and reused for every converted
            // item. The endpoint result is unboxed to an int.
            int memberCount = (int) EndpointManager.getInstance().invoke("chat_group_get_member_count", null);
            for (int i = 0; i < pinnedMsg.size(); i++) {
                // The same member count and flags are applied to each message, so the items differ
                // only in their source message.
                WKUIChatMsgItemEntity wkUIChatMsgItemEntity = WKIMUtils.getInstance().msg2UiMsg(this,pinnedMsg.get(i),memberCount,true, false);
                // This sets the pinned-display flag on every item, so the shared adapter can tell
                // these items apart from normal chat rows.
                wkUIChatMsgItemEntity.isShowPinnedMessage = true;
                uiMsg.add(wkUIChatMsgItemEntity);
            }
        }else{
            WKLogUtils.d("tracer ---pinnedMsg.size() 为 0 ");
        }
        WKLogUtils.d("tracer ---uiMsg .size() 为  "+uiMsg.size());
        // setNewInstance runs before initAdapter, so the RecyclerView is attached to an adapter
        // that already holds its data.
        chatAdapter.setNewInstance(uiMsg);

        initAdapter(wkVBinding.recyclerView, chatAdapter);


    }

    @Override
    protected void initListener() {
        wkVBinding.tvPinnedClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WKDialogUtils.getInstance().showDialog(ChatGroupPinnedDetailActivity.this, getString(com.chat.uikit.R.string.message_tips),
                        "确定要清空所有置顶消息吗?", true
                        , "", "", 0, 0, new WKDialogUtils.IClickListener() {
                            @Override
                            public void onClick(int index) {
                                // Only index 1 sends the clear request; any other index closes the
                                // dialog without a network call.
                                if (index == 1) {

                                    // PinnedModel reports success as code 200 with an empty
                                    // message, and reports failure with the server's code and
                                    // message. The check below relies on this.
                                    PinnedModel.getInstance().onGroupPinnedClearAll(channelId, channelType, new ICommonListener() {
                                        @Override
                                        public void onResult(int code, String msg) {
                                            if (200 == code) {
                                                ChatGroupPinnedDetailActivity.this.finish();
                                                // The notify endpoint is invoked after finish() is
                                                // called, so other screens that show pinned messages
                                                // can refresh even though this activity is closing.
                                                EndpointManager.getInstance().invoke("chat_group_pinned_update_notify", null);
                                            } else {
                                                // On failure the screen stays open and shows the
                                                // message passed back from the failed request.
                                                WKToastUtils.getInstance().showToast(msg);
                                            }
                                        }
                                    });
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void sendMessage(WKMessageContent wkMessageContent) {

    }

    @Override
    public WKChannel getChatChannelInfo() {
        // No channel is supplied to the adapter from this screen. Callers of this method get null.
        return null;
    }

    @Override
    public void showMultipleChoice() {

    }

    @Override
    public void setTitleRightText(String text) {

    }

    @Override
    public void showEdit(WKMsg baseMessage) {

    }

    @Override
    public void tipsMsg(String msg) {

    }

    @Override
    public void setEditContent(String content) {

    }

    @Override
    public AppCompatActivity getChatActivity() {
        // The adapter uses this as its host activity for any context or navigation it needs.
        return this;
    }

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public ChatAdapter getChatAdapter() {
        return chatAdapter;
    }

    @Override
    public void sendCardMsg() {

    }

    @Override
    public void onVideoCalling() {

    }

    @Override
    public void onAudioCalling() {

    }

    @Override
    public void chatRecyclerViewScrollToEnd() {

    }

    @Override
    public void deleteOperationMsg() {

    }

    @Override
    public void onChatAvatarClick(String fromUid, boolean isLongClick) {

    }

    @Override
    public void onViewPicture(boolean open) {

    }

    @Override
    public void onMsgViewed(WKMsg message, int visibility) {

    }

    @Override
    public View getRecyclerViewLayout() {
        // This is the same RecyclerView that initAdapter attached the adapter to in initData.
        return wkVBinding.recyclerView;
    }

    @Override
    public boolean isShowChatActivity() {
        // Returns false, so code that checks this context is not told that a chat screen is
        // showing.
        return false;
    }

    @Override
    public void sendCrystalGiftMsg() {

    }

    @Override
    public void onFilePick() {

    }

    @Override
    public void closeActivity() {
        this.finish();
    }

}
