/*
 * The chats tab lists recent conversations from ConversationDB and keeps them current. It reloads
 * on resume, on pull-to-refresh, on mark-all-read and whenever the IM message manager reports a
 * refresh. Each reload also refreshes the app's unread total and tells an optional callback. Above
 * the list, live rooms are fetched on a background thread from the "live" module URL in the app
 * configuration and shown as tappable rows. Listeners registered in initListener are removed in
 * onDestroyView under the same keys.
 */
package com.chat.uikit.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.chat.base.act.WKWebViewActivity;
import com.chat.base.base.WKBaseFragment;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.entity.ZhiwangModuleConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.base.live.LiveEntryGate;
import com.chat.base.utils.MessageNotificationSettings;
import com.chat.uikit.R;
import com.chat.uikit.WKUIKitApplication;
import com.chat.uikit.adapter.ConversationAdapter;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.databinding.FragChatConversationLayoutBinding;
import com.chat.uikit.databinding.ItemLiveHighlightBinding;
import com.chat.uikit.db.ConversationDB;
import com.chat.uikit.live.LiveHighlightsClient;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.List;

/**
 * The chats tab: recent chats from the IM layer's stored messages with their unread badges, kept current as
 * messages arrive, and the live rooms of the "live" module above them.
 */
public class ChatFragment extends WKBaseFragment<FragChatConversationLayoutBinding> {
    /**
     * hashCode makes the key differ per fragment instance, so removal in onDestroyView only drops
     * this instance's listener.
     */
    private final String listenerKey = "chat_fragment_" + hashCode();
    private ConversationAdapter adapter;
    /**
     * Set from outside and run after each reload; may stay null.
     */
    private Runnable onUnreadChanged;

    @Override
    protected FragChatConversationLayoutBinding getViewBinding() {
        return FragChatConversationLayoutBinding.inflate(getLayoutInflater());
    }

    /** TabActivity's badge follows the unread count. */
    public void setOnUnreadChanged(Runnable onUnreadChanged) {
        this.onUnreadChanged = onUnreadChanged;
    }

    @Override
    protected void initView() {
        // The archive area, feed and live row start hidden; the live row is shown only once rooms
        // arrive. Load-more is off because the list is loaded whole.
        wkVBinding.tvName.setText(R.string.tab_chat);
        wkVBinding.avatarView.showAvatar(WKConfig.getInstance().getUid(), WKChannelType.PERSONAL);
        wkVBinding.chatSectionTv.setText(R.string.tab_chat);
        wkVBinding.allReadTv.setText(R.string.all_read);
        wkVBinding.archiveTv.setVisibility(View.GONE);
        wkVBinding.feedContainer.setVisibility(View.GONE);
        wkVBinding.liveHighlightsScroll.setVisibility(View.GONE);
        wkVBinding.refreshLayout.setEnableLoadMore(false);
        adapter = new ConversationAdapter();
        initAdapter(wkVBinding.recyclerView, adapter);
    }

    @Override
    protected void initListener() {
        // Opens the chat with the channelID and channelType extras taken from the tapped row.
        adapter.setOnItemClickListener((a, view, position) -> {
            ConversationDB.Conversation conversation = adapter.getItem(position);
            startActivity(new Intent(getActivity(), ChatActivity.class)
                    .putExtra("channelID", conversation.channelID)
                    .putExtra("channelType", conversation.channelType));
        });
        // Marks every listed channel read, then reloads so the badges and the app-wide count drop
        // to zero.
        wkVBinding.allReadTv.setOnClickListener(v -> {
            for (ConversationDB.Conversation conversation : adapter.getData()) {
                ConversationDB.getInstance().markRead(conversation.channelID, conversation.channelType);
            }
            reload();
        });
        // reload queries the database synchronously, so the refresh can be finished right after it
        // returns.
        wkVBinding.refreshLayout.setOnRefreshListener(layout -> {
            reload();
            layout.finishRefresh();
        });
        // Reloads only when the listener's second argument is false and the view binding still
        // exists.
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener(listenerKey, (msg, left) -> {
            if (!left && wkVBinding != null) reload();
        });
        // When the app configuration arrives after the tab opened, the live rooms are fetched
        // again from the new module URL.
        EndpointManager.getInstance().setMethod("app_config_loaded", object -> {
            loadLiveHighlights();
            return null;
        });
    }

    @Override
    protected void initData() {
        loadLiveHighlights();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up read marks and messages that changed while another
        // screen was in front.
        reload();
        wkVBinding.notificationReminder.refresh(MessageNotificationSettings.inspect(requireContext(), true, true));
    }

    @Override
    public void onDestroyView() {
        // Unregisters under the same keys used in initListener, so neither callback reaches this
        // view after it is gone.
        WKIM.getInstance().getMsgManager().removeRefreshMsgListener(listenerKey);
        EndpointManager.getInstance().remove("app_config_loaded");
        super.onDestroyView();
    }

    private void reload() {
        // Runs on the calling thread; each reload rebuilds the whole list rather than patching
        // rows.
        List<ConversationDB.Conversation> list = ConversationDB.getInstance().queryAll();
        adapter.setNewInstance(list);
        WKUIKitApplication.getInstance().refreshUnread();
        if (onUnreadChanged != null) onUnreadChanged.run();
    }

    /** The rooms come from the origin of the "live" module of the app configuration. */
    private void loadLiveHighlights() {
        String moduleUrl = liveModuleUrl(WKConfig.getInstance().getAppConfig());
        // Without a configured live URL nothing is fetched, and the row stays in its previous
        // state.
        if (TextUtils.isEmpty(moduleUrl)) return;
        new Thread(() -> {
            List<LiveHighlightsClient.Item> items;
            try {
                // Any failure ends the thread quietly and leaves the rows already shown.
                items = LiveHighlightsClient.load(moduleUrl, System.currentTimeMillis());
            } catch (Exception e) {
                return;
            }
            // A fragment detached meanwhile has no activity, and the result is dropped.
            if (getActivity() != null) getActivity().runOnUiThread(() -> showLiveHighlights(items));
        }, "live-highlights").start();
    }

    private static String liveModuleUrl(WKAPPConfig config) {
        if (config == null) return null;
        if (config.zhiwang_modules != null) {
            for (ZhiwangModuleConfig module : config.zhiwang_modules) {
                // An enabled module with key "live" wins; otherwise the URL comes from
                // zhiwang_links under "live". With neither present the method returns null.
                if ("live".equals(module.key) && module.enabled == 1) return module.url;
            }
        }
        return config.zhiwang_links == null ? null : config.zhiwang_links.get("live");
    }

    private void showLiveHighlights(List<LiveHighlightsClient.Item> items) {
        // Results can arrive after the view is destroyed, and are ignored then.
        if (wkVBinding == null) return;
        // Old rows are cleared first so repeated loads do not add duplicates.
        wkVBinding.liveHighlightsRow.removeAllViews();
        for (LiveHighlightsClient.Item item : items) {
            // attachToParent true adds each inflated row to liveHighlightsRow at once.
            ItemLiveHighlightBinding row = ItemLiveHighlightBinding.inflate(getLayoutInflater(),
                    wkVBinding.liveHighlightsRow, true);
            if (!TextUtils.isEmpty(item.cover)) {
                GlideUtils.getInstance().showImg(requireContext(), item.cover, row.liveHighlightCover);
            }
            row.liveHighlightTitle.setText(item.title);
            row.liveHighlightHost.setText(item.host);
            // Shows the host's first character, or nothing when the host is empty.
            row.liveHighlightInitial.setText(TextUtils.isEmpty(item.host) ? "" : item.host.substring(0, 1));
            row.liveHighlightStatus.setText(item.live ? R.string.live_now : R.string.live_scheduled);
            // Each tap issues an entry token for that room's URL and passes it with the URL to the
            // web view.
            row.getRoot().setOnClickListener(v -> startActivity(new Intent(getActivity(), WKWebViewActivity.class)
                    .putExtra("url", item.roomUrl)
                    .putExtra("live_entry_token", LiveEntryGate.issue(item.roomUrl))));
        }
        // An empty result hides the whole scroll area.
        wkVBinding.liveHighlightsScroll.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
