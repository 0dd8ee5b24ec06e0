package com.chat.uikit.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatToolBarMenu;
import com.chat.base.msg.ChatAdapter;
import com.chat.base.msg.IConversationContext;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.base.utils.AndroidUtilities;
import com.chat.base.utils.SoftKeyboardUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.WKUIKitApplication;
import com.chat.uikit.adapter.ConversationAdapter;
import com.chat.uikit.chat.manager.WKIMUtils;
import com.chat.uikit.chat.manager.WKSendMsgUtils;
import com.chat.uikit.databinding.ActChatLayoutBinding;
import com.chat.uikit.db.ConversationDB;
import com.chat.uikit.message.MsgModel;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import java.util.List;

/**
 * A conversation: its stored messages drawn by the registered rows, new ones as they arrive, the input
 * box, the toolbar entries modules register and read receipts. Opened with the extras "channelID"
 * (String) and "channelType" (byte, a person by default), or through the "chat_show_chat_view" endpoint.
 */
public class ChatActivity extends WKBaseActivity<ActChatLayoutBinding> implements IConversationContext {
    private static final int PAGE_SIZE = 100;

    private String channelID;
    private byte channelType;
    private WKChannel channel;
    private ChatAdapter chatAdapter;
    private LinearLayoutManager layoutManager;
    private ReadReceiptCoordinator readReceipts;
    private ReadReceiptCoordinator.Sender receiptSender;
    private String listenerKey;
    private WKMsg replyMsg;
    private boolean hasLaterHistory;
    private boolean userTouchingList;
    private boolean resumed;
    private int newBelowCount;

    @Override
    protected ActChatLayoutBinding getViewBinding() {
        return ActChatLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initPresenter() {
        Intent intent = getIntent();
        channelID = intent.getStringExtra("channelID");
        channelType = intent.getByteExtra("channelType", WKChannelType.PERSONAL);
        channel = WKIM.getInstance().getChannelManager().getChannel(channelID, channelType);
        if (channel == null) channel = new WKChannel(channelID, channelType);
        listenerKey = "chat_activity_" + channelType + "_" + channelID + "_" + hashCode();
        ReadReceiptOutbox outbox = new ReadReceiptOutbox(new ReadReceiptOutbox.Store() {
            @Override
            public String get(String key) {
                return WKSharedPreferencesUtil.getInstance().getSP("read_receipt_" + key, "");
            }

            @Override
            public void put(String key, String value) {
                WKSharedPreferencesUtil.getInstance().putSP("read_receipt_" + key, value);
            }

            @Override
            public void remove(String key) {
                WKSharedPreferencesUtil.getInstance().putSP("read_receipt_" + key, "");
            }
        });
        readReceipts = new ReadReceiptCoordinator(outbox, channelID, channelType);
        receiptSender = (ids, completion) -> MsgModel.getInstance().readedMessages(channelID, channelType, ids,
                (code, msg) -> completion.complete(code == 200));
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(ConversationAdapter.channelName(channelID, channelType));
    }

    @Override
    protected void initView() {
        chatAdapter = new ChatAdapter(this, ChatAdapter.AdapterType.normalMessage);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        wkVBinding.recyclerView.setLayoutManager(layoutManager);
        wkVBinding.recyclerView.setAdapter(chatAdapter);
        addToolBarMenus();
    }

    /** One icon per "wk_chat_tool_bar" entry; selecting one opens its panel and tells its module. */
    private void addToolBarMenus() {
        List<ChatToolBarMenu> menus = EndpointManager.getInstance().invokes("wk_chat_tool_bar", this);
        LinearLayout toolbar = wkVBinding.chatInputPanel.toolbarLayout;
        for (ChatToolBarMenu menu : menus) {
            ImageView icon = new ImageView(this);
            icon.setImageResource(menu.toolBarImageRecourseID);
            int padding = AndroidUtilities.dp(8);
            icon.setPadding(padding, padding, padding, padding);
            icon.setContentDescription(menu.sid);
            icon.setOnClickListener(v -> {
                boolean selected = !menu.isSelected;
                for (ChatToolBarMenu other : menus) other.isSelected = false;
                menu.isSelected = selected;
                if (selected && menu.toolBarImageSelectedRecourseID > 0) {
                    icon.setImageResource(menu.toolBarImageSelectedRecourseID);
                } else {
                    icon.setImageResource(menu.toolBarImageRecourseID);
                }
                if (menu.bottomView != null && selected) wkVBinding.morePanel.show(menu.bottomView);
                else wkVBinding.morePanel.hide();
                if (menu.iChatToolBarListener != null) menu.iChatToolBarListener.onChatToolBarClick(selected, this);
            });
            toolbar.addView(icon, new LinearLayout.LayoutParams(AndroidUtilities.dp(40), AndroidUtilities.dp(40)));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initListener() {
        wkVBinding.chatInputPanel.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                wkVBinding.chatInputPanel.sendBtn.setEnabled(s.toString().trim().length() > 0);
            }
        });
        wkVBinding.chatInputPanel.sendBtn.setOnClickListener(v -> {
            String text = wkVBinding.chatInputPanel.editText.getText().toString().trim();
            if (text.isEmpty()) return;
            sendMessage(new WKTextContent(text));
            wkVBinding.chatInputPanel.editText.setText("");
        });
        wkVBinding.recyclerView.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            userTouchingList = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
            return false;
        });
        wkVBinding.chatUnreadLayout.getRoot().setOnClickListener(v -> chatRecyclerViewScrollToEnd());
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener(listenerKey, (msg, left) -> {
            if (msg != null && channelType == msg.channelType && TextUtils.equals(channelID, msg.channelID)) {
                onMessage(msg);
            }
        });
    }

    @Override
    protected void initData() {
        List<WKMsg> msgs = ConversationDB.getInstance().queryMessages(channelID, channelType, PAGE_SIZE);
        chatAdapter.setNewInstance(WKIMUtils.getInstance().msgs2UiMsgs(this, msgs, 0, channelType == WKChannelType.GROUP));
        for (WKMsg msg : msgs) enqueueReceipt(msg);
        hasLaterHistory = ChatTailPolicy.hasLaterHistory(lastDisplayedSeq(),
                ConversationDB.getInstance().getMaxMessageSeq(channelID, channelType), false);
        chatRecyclerViewScrollToEnd();
    }

    /** A stored message of this channel was added or changed. */
    private void onMessage(WKMsg msg) {
        List<WKUIChatMsgItemEntity> data = chatAdapter.getData();
        for (int i = data.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(data.get(i).wkMsg.clientMsgNO, msg.clientMsgNO)) {
                data.get(i).wkMsg = msg;
                chatAdapter.notifyItemChanged(i);
                return;
            }
        }
        boolean canScrollDown = wkVBinding.recyclerView.canScrollVertically(1);
        WKUIChatMsgItemEntity entity = WKIMUtils.getInstance().msg2UiMsg(this, msg, 0,
                channelType == WKChannelType.GROUP, false);
        chatAdapter.addData(entity);
        WKIMUtils.linkNeighbours(data);
        if (data.size() > 1) chatAdapter.notifyItemChanged(data.size() - 2);
        hasLaterHistory = ChatTailPolicy.hasLaterHistory(lastDisplayedSeq(),
                ConversationDB.getInstance().getMaxMessageSeq(channelID, channelType), hasLaterHistory);
        boolean mine = TextUtils.equals(msg.fromUID, WKIM.getInstance().getUid());
        if (mine || ChatTailPolicy.followTail(hasLaterHistory, canScrollDown, userTouchingList)) {
            chatRecyclerViewScrollToEnd();
        } else {
            newBelowCount++;
            wkVBinding.chatUnreadLayout.getRoot().setVisibility(View.VISIBLE);
            ((TextView) wkVBinding.chatUnreadLayout.getRoot().findViewById(R.id.newMsgCountTv))
                    .setText(getString(R.string.chat_new_msg_count, newBelowCount));
        }
        if (resumed) {
            ConversationDB.getInstance().markRead(channelID, channelType);
            WKUIKitApplication.getInstance().refreshUnread();
            enqueueReceipt(msg);
            readReceipts.flush(receiptSender);
        }
    }

    private long lastDisplayedSeq() {
        List<WKUIChatMsgItemEntity> data = chatAdapter.getData();
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).wkMsg.messageSeq > 0) return data.get(i).wkMsg.messageSeq;
        }
        return 0;
    }

    /** Messages from others that ask for a receipt get one once shown here. */
    private void enqueueReceipt(WKMsg msg) {
        if (msg.setting != null && msg.setting.receipt == 1 && !TextUtils.isEmpty(msg.messageID)
                && !TextUtils.equals(msg.fromUID, WKIM.getInstance().getUid())) {
            readReceipts.enqueue(msg.messageID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        ConversationDB.getInstance().markRead(channelID, channelType);
        WKUIKitApplication.getInstance().refreshUnread();
        readReceipts.flush(receiptSender);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WKIM.getInstance().getMsgManager().removeRefreshMsgListener(listenerKey);
    }

    @Override
    public void sendMessage(WKMessageContent messageContent) {
        WKMsg msg = new WKMsg();
        msg.channelID = channelID;
        msg.channelType = channelType;
        msg.type = messageContent.type;
        msg.baseContentMsgModel = messageContent;
        msg.setting.receipt = channel.receipt;
        WKSendMsgUtils.getInstance().sendMessage(msg);
        replyMsg = null;
    }

    @Override
    public WKChannel getChatChannelInfo() {
        return channel;
    }

    @Override
    public void showMultipleChoice() {
    }

    @Override
    public void setTitleRightText(String text) {
        TextView right = wkVBinding.getRoot().findViewById(com.chat.base.R.id.titleRightTv);
        right.setText(text);
        right.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showReply(WKMsg msg) {
        replyMsg = msg;
        wkVBinding.chatInputPanel.editText.requestFocus();
    }

    @Override
    public void showEdit(WKMsg msg) {
    }

    @Override
    public void tipsMsg(String msg) {
        WKToastUtils.getInstance().showToast(msg);
    }

    @Override
    public void setEditContent(String content) {
        wkVBinding.chatInputPanel.editText.setText(content);
        wkVBinding.chatInputPanel.editText.setSelection(wkVBinding.chatInputPanel.editText.length());
    }

    @Override
    public AppCompatActivity getChatActivity() {
        return this;
    }

    @Override
    public WKMsg getReplyMsg() {
        return replyMsg;
    }

    @Override
    public void hideSoftKeyboard() {
        SoftKeyboardUtils.getInstance().hideInput(this, wkVBinding.chatInputPanel.editText);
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
        newBelowCount = 0;
        wkVBinding.chatUnreadLayout.getRoot().setVisibility(View.GONE);
        if (chatAdapter.getItemCount() > 0) wkVBinding.recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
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
    public void onMsgViewed(WKMsg msg, int visibility) {
    }

    @Override
    public View getRecyclerViewLayout() {
        return wkVBinding.recyclerViewLayout;
    }

    @Override
    public boolean isShowChatActivity() {
        return resumed;
    }

    @Override
    public void sendCrystalGiftMsg() {
    }

    @Override
    public void onFilePick() {
    }

    @Override
    public void closeActivity() {
        finish();
    }
}
