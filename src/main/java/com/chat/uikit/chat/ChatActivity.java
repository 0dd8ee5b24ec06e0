/*
 * One chat screen, whose setup runs in the base activity's hooks: initPresenter reads the extras,
 * builds the channel (a bare WKChannel when none is stored) and wires read receipts to a
 * shared-preferences outbox. initView and initData fill the list with up to PAGE_SIZE stored
 * messages and the toolbar icons registered by other modules. When no message is stored, they also
 * request the first archive page. A message listener sends each add or change of this channel to
 * onMessage, which updates a row in place or appends one and then either follows the tail or
 * counts it in the unread banner. Reaching the top prepends archived pages, and each resume claims
 * the shared endpoints that only the claiming instance removes on destroy.
 */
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatToolBarMenu;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.msg.ArchiveHistory;
import com.chat.base.msg.ChatAdapter;
import com.chat.base.msg.IConversationContext;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.utils.AndroidUtilities;
import com.chat.base.utils.SoftKeyboardUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.WKUIKitApplication;
import com.chat.uikit.adapter.ConversationAdapter;
import com.chat.uikit.chat.manager.CrystalGiftEntryPolicy;
import com.chat.uikit.chat.manager.WKIMUtils;
import com.chat.uikit.chat.manager.WKSendMsgUtils;
import com.chat.uikit.databinding.ActChatLayoutBinding;
import com.chat.uikit.db.ConversationDB;
import com.chat.uikit.group.GroupModel;
import com.chat.uikit.message.ArchiveHistoryModel;
import com.chat.uikit.message.ArchiveHistoryPage;
import com.chat.uikit.message.ArchivePagingState;
import com.chat.uikit.message.ArchiveRecoveryScope;
import com.chat.uikit.message.MsgModel;
import com.chat.uikit.message.pinned.PinnedManager;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelMember;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKSyncRecent;
import com.lorvevan.wukongim.manager.MsgManager;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation: its stored messages drawn by the registered rows, new ones as they arrive, the input
 * box, the toolbar entries modules register and read receipts. Opened with the extras "channelID"
 * (String) and "channelType" (byte, a person by default), or through the "chat_show_chat_view" endpoint.
 */
public class ChatActivity extends WKBaseActivity<ActChatLayoutBinding> implements IConversationContext {
    /**
     * Stored messages are read once, in initData; older history comes only from the archive.
     */
    private static final int PAGE_SIZE = 100;

    private String channelID;
    private byte channelType;
    private WKChannel channel;
    private ChatAdapter chatAdapter;
    private LinearLayoutManager layoutManager;
    private ReadReceiptCoordinator readReceipts;
    private ReadReceiptCoordinator.Sender receiptSender;
    /**
     * Includes this instance's hash code, so two screens of the same chat get different keys; it
     * also identifies the owner in endpointsOwner.
     */
    private String listenerKey;
    /**
     * True while the database holds messages with a higher seq than the last shown row.
     */
    private boolean hasLaterHistory;
    /**
     * True while a finger is down or moving on the list; a new message then does not pull the list
     * to the bottom.
     */
    private boolean userTouchingList;
    private boolean resumed;
    /**
     * Messages added below while the list was not following the tail; scrolling to the end resets
     * it.
     */
    private int newBelowCount;
    private final ArchivePagingState archivePaging = new ArchivePagingState();
    /**
     * Set once a page reports no more; every later loadArchive returns at once.
     */
    private boolean archiveEnd;
    private List<ChatToolBarMenu> toolBarMenus;
    // The chat that set the shared endpoints last; only it removes them when it is destroyed.
    private static String endpointsOwner;

    @Override
    protected ActChatLayoutBinding getViewBinding() {
        return ActChatLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initPresenter() {
        Intent intent = getIntent();
        channelID = intent.getStringExtra("channelID");
        // Without the extra, the chat is treated as a personal one.
        channelType = intent.getByteExtra("channelType", WKChannelType.PERSONAL);
        channel = WKIM.getInstance().getChannelManager().getChannel(channelID, channelType);
        // The bare placeholder keeps channel non-null for sendMessage, startCall and the gift
        // dialogs until the fetch in setTitle replaces it.
        if (channel == null) channel = new WKChannel(channelID, channelType);
        // e.g. type 2 and id "g1" give "chat_activity_2_g1_" followed by the hash code.
        listenerKey = "chat_activity_" + channelType + "_" + channelID + "_" + hashCode();
        // Keys are prefixed "read_receipt_"; remove stores "" instead of deleting, so get returns
        // "" both for removed and for never-set keys.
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
        // The completion is true only for code 200; other codes report failure to the coordinator.
        receiptSender = (ids, completion) -> MsgModel.getInstance().readedMessages(channelID, channelType, ids,
                (code, msg) -> completion.complete(code == 200));
    }

    /** The chat's info is fetched on each opening: the title and the receipt flag follow it. */
    @Override
    protected void setTitle(TextView titleTv) {
        // The title is shown at once from the stored channel, then again once the fetch returns.
        titleTv.setText(ConversationAdapter.channelName(channelID, channelType));
        MsgModel.getInstance().fetchChannel(channelID, channelType, () -> {
            WKChannel stored = WKIM.getInstance().getChannelManager().getChannel(channelID, channelType);
            // Only a found channel replaces the current one, so a failed lookup keeps the
            // placeholder.
            if (stored != null) channel = stored;
            titleTv.setText(ConversationAdapter.channelName(channelID, channelType));
        });
        // Only group titles are clickable; they open the group's management.
        if (channelType == WKChannelType.GROUP) titleTv.setOnClickListener(v -> startActivity(new Intent(this,
                com.chat.uikit.group.mange.GroupManageActivity.class).putExtra("groupId", channelID)));
    }

    @Override
    protected String getRightTvText(TextView textView) {
        return getString(R.string.chat_bg_settings_title);
    }

    /** The title's right text opens this chat's background settings. */
    @Override
    protected void rightLayoutClick() {
        startActivity(new Intent(this, com.chat.uikit.chat.settings.ChatBgSettingsActivity.class)
                .putExtra("channelID", channelID).putExtra("channelType", channelType));
    }

    @Override
    protected void initView() {
        chatAdapter = new ChatAdapter(this, ChatAdapter.AdapterType.normalMessage);
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short history next to the input box instead of at the top.
        layoutManager.setStackFromEnd(true);
        wkVBinding.recyclerView.setLayoutManager(layoutManager);
        wkVBinding.recyclerView.setAdapter(chatAdapter);
        addToolBarMenus();
        com.chat.uikit.chat.settings.ChatBgManager.bindChatBgView(this, wkVBinding.imageView,
                com.chat.uikit.chat.settings.ChatBgManager.getChatBgSetting(channelID, channelType));
        com.chat.uikit.chat.manager.ChatPasswordGate.check(this, channelType);
        if (channelType == WKChannelType.GROUP) PinnedManager.getInstance().bindChat(this, wkVBinding, channelID, channelType);
    }

    /** One icon per "wk_chat_tool_bar" entry; selecting one opens its panel and tells its module. */
    private void addToolBarMenus() {
        // Kept in toolBarMenus so onActivityResult can clear the selection after the file picker.
        List<ChatToolBarMenu> menus = toolBarMenus = EndpointManager.getInstance().invokes("wk_chat_tool_bar", this);
        LinearLayout toolbar = wkVBinding.chatInputPanel.toolbarLayout;
        for (ChatToolBarMenu menu : menus) {
            ImageView icon = new ImageView(this);
            icon.setImageResource(menu.toolBarImageRecourseID);
            int padding = AndroidUtilities.dp(8);
            icon.setPadding(padding, padding, padding, padding);
            icon.setContentDescription(menu.sid);
            // The menu object is the tag, so findViewWithTag can find any entry's icon when the
            // selection changes.
            icon.setTag(menu);
            icon.setOnClickListener(v -> {
                // Read before the loop below clears every flag; reading afterwards would always
                // give true.
                boolean selected = !menu.isSelected;
                // Every icon, this one included, returns to its plain image, so at most one entry
                // stays selected.
                for (ChatToolBarMenu other : menus) {
                    other.isSelected = false;
                    View otherIcon = toolbar.findViewWithTag(other);
                    if (otherIcon instanceof ImageView) ((ImageView) otherIcon).setImageResource(other.toolBarImageRecourseID);
                }
                menu.isSelected = selected;
                // The selected image is used only when one is given (id above 0).
                if (selected && menu.toolBarImageSelectedRecourseID > 0) {
                    icon.setImageResource(menu.toolBarImageSelectedRecourseID);
                } else {
                    icon.setImageResource(menu.toolBarImageRecourseID);
                }
                // The panel opens only for a selected entry that has a view; otherwise it closes,
                // so tapping an entry without a panel also closes another's panel.
                if (menu.bottomView != null && selected) wkVBinding.morePanel.show(menu.bottomView);
                else wkVBinding.morePanel.hide();
                // The module hears the new state, true on selecting and false on a second tap.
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
                // Whitespace alone does not enable sending.
                wkVBinding.chatInputPanel.sendBtn.setEnabled(s.toString().trim().length() > 0);
            }
        });
        wkVBinding.chatInputPanel.sendBtn.setOnClickListener(v -> {
            String text = wkVBinding.chatInputPanel.editText.getText().toString().trim();
            if (text.isEmpty()) return;
            sendMessage(new WKTextContent(text));
            // Cleared after the send is handed off; the new row arrives through the message
            // listener.
            wkVBinding.chatInputPanel.editText.setText("");
        });
        wkVBinding.recyclerView.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            // UP and CANCEL set it false; returning false leaves scrolling to the list.
            userTouchingList = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
            return false;
        });
        // The top of the list reached, or a list too short to scroll, asks the archive for older messages.
        wkVBinding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Repeated calls are safe: loadArchive returns early while paging gives no request
                // or archiveEnd is set.
                if (!recyclerView.canScrollVertically(-1)) loadArchive();
            }
        });
        // Tapping the banner jumps to the newest row and clears the count.
        wkVBinding.chatUnreadLayout.getRoot().setOnClickListener(v -> chatRecyclerViewScrollToEnd());
        // Registered under listenerKey and removed in onDestroy; messages of other channels are
        // ignored.
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener(listenerKey, (msg, left) -> {
            if (msg != null && channelType == msg.channelType && TextUtils.equals(channelID, msg.channelID)) {
                onMessage(msg);
            }
        });
    }

    // The gift module tells of a gift sent here and of a gift whose state changed: the rows are drawn again.
    // The chat in front sets these on resume.
    private void registerGiftHooks() {
        // Only gifts for this channelID redraw the rows; refresh_crystal_gift below redraws for
        // any chat.
        EndpointManager.getInstance().setMethod("crystal_gift_sent", object -> {
            if (object instanceof WKChannel && TextUtils.equals(((WKChannel) object).channelID, channelID)) {
                chatAdapter.notifyDataSetChanged();
            }
            return null;
        });
        EndpointManager.getInstance().setMethod("refresh_crystal_gift", object -> {
            chatAdapter.notifyDataSetChanged();
            return null;
        });
    }

    @Override
    protected void initData() {
        // The pickers of the gift and call entries read the group's members.
        if (channelType == WKChannelType.GROUP) GroupModel.getInstance().syncMembers(channelID, (code, msg) -> {
        });
        List<WKMsg> msgs = ConversationDB.getInstance().queryMessages(channelID, channelType, PAGE_SIZE);
        chatAdapter.setNewInstance(WKIMUtils.getInstance().msgs2UiMsgs(this, msgs, 0, channelType == WKChannelType.GROUP));
        // Each loaded message is checked for a receipt; they are sent on resume.
        for (WKMsg msg : msgs) enqueueReceipt(msg);
        // An empty local history asks the archive at once instead of waiting for a scroll.
        if (msgs.isEmpty()) loadArchive();
        // false is the prior state for the first check.
        hasLaterHistory = ChatTailPolicy.hasLaterHistory(lastDisplayedSeq(),
                ConversationDB.getInstance().getMaxMessageSeq(channelID, channelType), false);
        chatRecyclerViewScrollToEnd();
    }

    /** A stored message of this channel was added or changed. */
    private void onMessage(WKMsg msg) {
        // Searched from the end, where changed messages usually are; a clientMsgNO match replaces
        // the row's message and redraws only that row.
        List<WKUIChatMsgItemEntity> data = chatAdapter.getData();
        for (int i = data.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(data.get(i).wkMsg.clientMsgNO, msg.clientMsgNO)) {
                data.get(i).wkMsg = msg;
                chatAdapter.notifyItemChanged(i);
                return;
            }
        }
        // Measured before the row is added, so it tells whether the user was already at the
        // bottom.
        boolean canScrollDown = wkVBinding.recyclerView.canScrollVertically(1);
        WKUIChatMsgItemEntity entity = WKIMUtils.getInstance().msg2UiMsg(this, msg, 0,
                channelType == WKChannelType.GROUP, false);
        chatAdapter.addData(entity);
        WKIMUtils.linkNeighbours(data);
        // The previous last row is redrawn because its next neighbour has changed.
        if (data.size() > 1) chatAdapter.notifyItemChanged(data.size() - 2);
        hasLaterHistory = ChatTailPolicy.hasLaterHistory(lastDisplayedSeq(),
                ConversationDB.getInstance().getMaxMessageSeq(channelID, channelType), hasLaterHistory);
        boolean mine = TextUtils.equals(msg.fromUID, WKIM.getInstance().getUid());
        // The user's own messages always scroll down; others follow ChatTailPolicy, or, say, three
        // arrivals while reading older rows show a count of 3 in the banner.
        if (mine || ChatTailPolicy.followTail(hasLaterHistory, canScrollDown, userTouchingList)) {
            chatRecyclerViewScrollToEnd();
        } else {
            newBelowCount++;
            wkVBinding.chatUnreadLayout.getRoot().setVisibility(View.VISIBLE);
            ((TextView) wkVBinding.chatUnreadLayout.getRoot().findViewById(R.id.newMsgCountTv))
                    .setText(getString(R.string.chat_new_msg_count, newBelowCount));
        }
        // Queued in every case; the receipt goes out now only when the screen is in front,
        // otherwise at the next onResume.
        enqueueReceipt(msg);
        if (resumed) {
            // A message that arrives while the chat is shown counts as read at once, and the total
            // unread count is recounted.
            ConversationDB.getInstance().markRead(channelID, channelType);
            WKUIKitApplication.getInstance().refreshUnread();
            readReceipts.flush(receiptSender);
        }
    }

    /**
     * The allowed chat's archived history, a page at a time above the local messages, until its last page. The rows
     * are marked archived and kept out of the message table; the display order stands in their clientSeq.
     */
    private void loadArchive() {
        String uid = WKConfig.getInstance().getUid();
        // Stops when the last page was reached, the archive scope disallows this chat, or archived
        // history is blocked for it.
        if (archiveEnd || !ArchiveRecoveryScope.allows(uid, channelID, channelType)
                || ArchiveHistory.blocked(uid, channelID, channelType)) return;
        // The session generation and uid are taken now so a response arriving after a logout or
        // account switch can be discarded.
        long session = WKConfig.getInstance().getSessionGeneration();
        ArchivePagingState.Request request = archivePaging.begin(uid, channelID, channelType, session);
        // null means the paging state gives no request to make now.
        if (request == null) return;
        // The anchor is the first non-archived row, the oldest local message, since archive rows
        // sit above it; "" when there is none.
        String anchor = "";
        for (WKUIChatMsgItemEntity item : chatAdapter.getData()) {
            if (!ArchiveHistory.isArchive(item.wkMsg)) {
                anchor = item.wkMsg.messageID;
                break;
            }
        }
        new ArchiveHistoryModel().load(channelID, channelType, anchor, request.before, new IRequestResultListener<>() {
            @Override
            public void onSuccess(ArchiveHistoryPage page) {
                // A response is dropped when the request is no longer current for this user, chat
                // and session.
                if (!archivePaging.current(request, WKConfig.getInstance().getUid(), channelID, channelType,
                        WKConfig.getInstance().getSessionGeneration())) return;
                List<WKMsg> msgs = new ArrayList<>();
                for (WKSyncRecent recent : page.messages) {
                    // Archived messages deleted locally are skipped.
                    if (ArchiveHistory.deleted(uid, channelID, channelType, recent.message_id)) continue;
                    WKMsg msg;
                    try {
                        // Messages that fail to parse or yield null are skipped without a toast.
                        msg = WKIM.getInstance().getMsgManager().fromServer(MsgManager.json(recent));
                    } catch (JSONException e) {
                        continue;
                    }
                    if (msg == null) continue;
                    msg.clientSeq = archivePaging.nextDisplayOrder(request);
                    msg.channelID = channelID;
                    msg.channelType = channelType;
                    // The content model is built from the raw content before the row is drawn.
                    msg.baseContentMsgModel = WKIM.getInstance().getMsgManager().getMsgContentModel(msg.content);
                    ArchiveHistory.mark(msg);
                    // The server seq is kept in the extras, since clientSeq now holds the display
                    // order.
                    msg.localExtraMap.put("archive_original_seq", recent.message_seq);
                    // Each message is inserted at the front, so the list holds the page's messages
                    // in reverse order.
                    msgs.add(0, msg);
                }
                // archiveEnd turns true when complete returns false.
                archiveEnd = !archivePaging.complete(request, page.next_before_message_id, page.has_more);
                chatAdapter.addData(0, WKIMUtils.getInstance().msgs2UiMsgs(ChatActivity.this, msgs, 0, false));
                WKIMUtils.linkNeighbours(chatAdapter.getData());
                // The first previously shown row, now at index msgs.size(), is redrawn because it
                // gained a neighbour above; skipped when the list held only the new rows.
                if (chatAdapter.getData().size() > msgs.size()) chatAdapter.notifyItemChanged(msgs.size());
            }

            @Override
            public void onFail(int code, String msg) {
                // The failure goes to the paging state; archiveEnd stays as it was.
                archivePaging.fail(request);
            }
        });
    }

    /**
     * The newest row with a seq above 0, e.g. seqs 10, 11, 0 give 11; 0 when no row has one.
     */
    private long lastDisplayedSeq() {
        List<WKUIChatMsgItemEntity> data = chatAdapter.getData();
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).wkMsg.messageSeq > 0) return data.get(i).wkMsg.messageSeq;
        }
        return 0;
    }

    /** Messages from others that ask for a receipt get one once shown here. */
    private void enqueueReceipt(WKMsg msg) {
        // All four conditions must hold: a setting with receipt 1, a non-empty id, and a sender
        // other than the current user.
        if (msg.setting != null && msg.setting.receipt == 1 && !TextUtils.isEmpty(msg.messageID)
                && !TextUtils.equals(msg.fromUID, WKIM.getInstance().getUid())) {
            readReceipts.enqueue(msg.messageID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The chat in front answers its call rows and the background settings opened from it.
        endpointsOwner = listenerKey;
        EndpointManager.getInstance().setMethod("reset_chat_bg", object -> {
            com.chat.uikit.chat.settings.ChatBgManager.bindChatBgView(this, wkVBinding.imageView,
                    com.chat.uikit.chat.settings.ChatBgManager.getChatBgSetting(channelID, channelType));
            return null;
        });
        EndpointManager.getInstance().setMethod("video_call_msg_touch_", object -> {
            onVideoCalling();
            return null;
        });
        EndpointManager.getInstance().setMethod("audio_call_msg_touch_", object -> {
            onAudioCalling();
            return null;
        });
        registerGiftHooks();
        // Resuming marks the chat read, recounts the unread total and sends the receipts queued
        // while paused.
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
        archivePaging.reset();
        // Only the owner removes them, so a chat closed beneath another leaves the front chat's
        // endpoints in place.
        if (TextUtils.equals(endpointsOwner, listenerKey)) {
            EndpointManager.getInstance().remove("reset_chat_bg");
            EndpointManager.getInstance().remove("video_call_msg_touch_");
            EndpointManager.getInstance().remove("audio_call_msg_touch_");
            EndpointManager.getInstance().remove("crystal_gift_sent");
            EndpointManager.getInstance().remove("refresh_crystal_gift");
        }
    }

    @Override
    public void sendMessage(WKMessageContent messageContent) {
        WKMsg msg = new WKMsg();
        msg.channelID = channelID;
        msg.channelType = channelType;
        msg.type = messageContent.type;
        msg.baseContentMsgModel = messageContent;
        // The receipt flag comes from the channel: the fetched one, or the placeholder's default
        // until the fetch returns.
        msg.setting.receipt = channel.receipt;
        WKSendMsgUtils.getInstance().sendMessage(msg);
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
        // The right text view comes from the base layout; empty text hides it.
        TextView right = wkVBinding.getRoot().findViewById(com.chat.base.R.id.titleRightTv);
        right.setText(text);
        right.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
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
        // The caret is put at the end of the inserted text.
        wkVBinding.chatInputPanel.editText.setSelection(wkVBinding.chatInputPanel.editText.length());
    }

    @Override
    public AppCompatActivity getChatActivity() {
        return this;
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
        startCall(1);
    }

    @Override
    public void onAudioCalling() {
        startCall(2);
    }

    /** A call with this chat through the calls module; callType 1 is video, 2 audio. */
    private void startCall(int callType) {
        try {
            org.json.JSONObject params = new org.json.JSONObject();
            params.put("channelId", channelID);
            // An empty channel name falls back to the id.
            params.put("channelName", TextUtils.isEmpty(channel.channelName) ? channelID : channel.channelName);
            params.put("channelType", channelType);
            params.put("callType", callType);
            if (channelType == WKChannelType.GROUP) {
                // A group call starts from the members picked for it.
                params.put("roomName", "");
                params.put("maxSelectCount", EndpointManager.getInstance().invoke("rtc_max_number", null));
                EndpointManager.getInstance().invoke("open_group_voice_member_picker", params);
                return;
            }
            // A personal chat calls straight through "live_video_calling".
            EndpointManager.getInstance().invoke("live_video_calling", params);
        } catch (org.json.JSONException e) {
            // A JSON error is only printed, and no call starts.
            e.printStackTrace();
        }
    }

    @Override
    public void chatRecyclerViewScrollToEnd() {
        // The count and banner are cleared even when the list is empty and nothing scrolls.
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
        cn.telrenix.im.crystalgift.service.CrystalGiftModel.getInstance().availability((code, msg) -> {
            // CrystalGiftEntryPolicy decides from the code; a refusal shows its message and no
            // dialog opens.
            if (!CrystalGiftEntryPolicy.shouldOpenComposer(code)) {
                WKToastUtils.getInstance().showToast(CrystalGiftEntryPolicy.failureMessage(msg));
                return;
            }
            // A personal chat sends to the channel itself through the single dialog.
            if (channelType != WKChannelType.GROUP) {
                new cn.telrenix.im.crystalgift.dialog.SendCrystalGiftDialog(this, channel).show();
                return;
            }
            cn.telrenix.im.crystalgift.dialog.GroupSendCrystalGiftDialog dialog =
                    new cn.telrenix.im.crystalgift.dialog.GroupSendCrystalGiftDialog(this, channel);
            // The dialog asks for the member count (to cap the shares) and for the member an exclusive gift goes to.
            dialog.crystalGiftGroupListener = action -> {
                // Members are read from the local store on each request; "crystalGiftNum" with no
                // members leaves the cap unchanged.
                List<WKChannelMember> members = WKIM.getInstance().getChannelMembersManager().getMembers(channelID, channelType);
                if ("crystalGiftNum".equals(action) && !members.isEmpty()) {
                    dialog.setMaxCrystalGiftCount(members.size());
                } else if ("selectMember".equals(action)) {
                    List<BottomSheetItem> items = new ArrayList<>();
                    for (WKChannelMember member : members) {
                        // The current user is left out; a member without a name is listed by uid.
                        if (TextUtils.equals(member.memberUID, WKIM.getInstance().getUid())) continue;
                        items.add(new BottomSheetItem(TextUtils.isEmpty(member.memberName) ? member.memberUID
                                : member.memberName, 0, () -> dialog.selectMember(member)));
                    }
                    WKDialogUtils.getInstance().showBottomSheet(this, "", false, items);
                }
            };
            dialog.show();
        });
    }

    /** Request code of the file picker, cn.telrenix.im.file.ChooseFileActivity. */
    private static final int REQUEST_PICK_FILES = 8;

    @Override
    public void onFilePick() {
        startActivityForResult(new Intent(this, cn.telrenix.im.file.ChooseFileActivity.class), REQUEST_PICK_FILES);
    }

    /** The picked files ("result", a list of NearlyFile) go out as one file message each; the upload hook uploads them first. */
    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker has closed, so its toolbar entry is no longer selected and the next tap opens it again.
        if (requestCode == REQUEST_PICK_FILES) for (ChatToolBarMenu menu : toolBarMenus) menu.isSelected = false;
        // Other request codes, a cancel or missing data stop here, after the selection was reset
        // above.
        if (requestCode != REQUEST_PICK_FILES || resultCode != RESULT_OK || data == null) return;
        List<cn.telrenix.im.file.entity.NearlyFile> files =
                (List<cn.telrenix.im.file.entity.NearlyFile>) data.getSerializableExtra("result");
        // A missing "result" list sends nothing.
        if (files == null) return;
        for (cn.telrenix.im.file.entity.NearlyFile file : files) {
            cn.telrenix.im.file.entity.GGFileContent content = new cn.telrenix.im.file.entity.GGFileContent();
            content.fileName = file.fileName;
            // The size goes out as text, e.g. 2048 becomes "2048".
            content.fileSize = String.valueOf(file.fileSize);
            content.localPath = file.path;
            // Each file becomes its own message, in the list's order.
            sendMessage(content);
        }
    }

    @Override
    public void closeActivity() {
        finish();
    }
}
