/*
 * Syncs a channel's pins newer than the highest local version, then reports the pinned messages to
 * a callback. bindChat ties a group chat screen to this: each resume registers three global
 * endpoints for that screen's channel and refreshes its pin bar. Destroying the screen that last
 * resumed resets the endpoints to return null.
 */
package com.chat.uikit.message.pinned;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.chat.base.endpoint.EndpointManager;
import com.chat.uikit.databinding.ActChatLayoutBinding;
import com.chat.uikit.db.PinnedMsgDB;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * The pinned messages of a group: synced from the server by version, then read from the local records. A group
 * chat screen shows the newest pin in its pin bar, and answers the endpoints the pinned-list screen reads.
 */
public final class PinnedManager {
    /**
     * Receives the pinned messages once a sync finishes. bindChat treats the first item as the one
     * shown in the pin bar.
     */
    public interface iGetPinnedCallBack {
        void onResult(List<WKMsg> list);
    }

    private static final class Holder {
        private static final PinnedManager INSTANCE = new PinnedManager();
    }

    public static PinnedManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * This is the chat screen that resumed most recently. onDestroy compares against it so that an
     * older screen does not reset endpoints a newer screen registered.
     */
    private LifecycleOwner boundOwner;

    private PinnedManager() {
    }

    /** Syncs the channel's pins newer than the local version; the callback gets the pinned messages stored here. */
    public void getPinnedMsgs(String channelId, byte channelType, iGetPinnedCallBack callBack) {
        // Only records newer than the largest stored version are requested, so repeated calls
        // fetch just the changes.
        long version = PinnedMsgDB.getInstance().getMaxVersion(channelId, channelType);
        PinnedModel.getInstance().asyncPinnedMsgs(channelId, channelType, version,
                new PinnedAsyncGetCallback(channelId, channelType, callBack));
    }

    /** Joins a group chat screen: its pin bar, the pinned-list screen's data, and refreshes while it lives. */
    public void bindChat(AppCompatActivity activity, ActChatLayoutBinding binding, String channelId, byte channelType) {
        // Each bound screen has its own list, and every refresh replaces its contents. The
        // endpoint hands out a copy, so callers cannot change it.
        List<WKMsg> pinned = new ArrayList<>();
        Runnable refresh = () -> getPinnedMsgs(channelId, channelType, list -> {
            pinned.clear();
            pinned.addAll(list);
            // The bar is hidden when there are no pins. Otherwise its text comes from the first
            // message.
            binding.pinnedLayout.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            // When the first message has no content model, the bar keeps its previous text.
            if (!list.isEmpty() && list.get(0).baseContentMsgModel != null) {
                binding.tvPinnedContent.setText(list.get(0).baseContentMsgModel.getDisplayContent());
            }
        });
        binding.pinnedLayout.setOnClickListener(v -> activity.startActivity(new Intent(activity, ChatGroupPinnedDetailActivity.class)
                .putExtra("channelId", channelId).putExtra("channelType", channelType)));
        // The arrow forwards to the bar's click, so both open the pinned detail screen.
        binding.ivPinnedDetail.setOnClickListener(v -> binding.pinnedLayout.performClick());
        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(LifecycleOwner owner) {
                // Every resume registers the endpoints again for this screen's channel, replacing
                // those of any other chat. It also re-syncs the pins each time the screen returns
                // to the front.
                boundOwner = owner;
                EndpointManager endpoints = EndpointManager.getInstance();
                endpoints.setMethod("chat_group_get_pinned_entity", object -> new ArrayList<>(pinned));
                // The count comes from the local channel_member table, not from the server.
                endpoints.setMethod("chat_group_get_member_count", object -> memberCount(channelId, channelType));
                endpoints.setMethod("chat_group_pinned_update_notify", object -> {
                    refresh.run();
                    return null;
                });
                refresh.run();
            }

            @Override
            public void onDestroy(LifecycleOwner owner) {
                // For example, chat A resumes, then chat B. When A is destroyed later, boundOwner
                // is B, so B's endpoints stay.
                if (boundOwner != owner) {
                    return;
                }
                boundOwner = null;
                EndpointManager endpoints = EndpointManager.getInstance();
                // The endpoints are replaced by handlers that return null rather than removed, so
                // readers such as the pinned list get null.
                endpoints.setMethod("chat_group_get_pinned_entity", object -> null);
                endpoints.setMethod("chat_group_get_member_count", object -> null);
                endpoints.setMethod("chat_group_pinned_update_notify", object -> null);
            }
        });
    }

    private static int memberCount(String channelId, byte channelType) {
        try (Cursor cursor = WKIM.getInstance().getDb().rawQuery(
                "SELECT COUNT(*) FROM channel_member WHERE channel_id=? AND channel_type=?",
                new String[]{channelId, String.valueOf(channelType)})) {
            // COUNT(*) always yields one row, so a channel with no stored members gives 0. The
            // fallback 0 covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
