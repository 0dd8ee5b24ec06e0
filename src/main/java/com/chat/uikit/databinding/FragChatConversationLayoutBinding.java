/*
 * Holds direct references to the views of the frag_chat_conversation_layout resource so that a
 * screen can reach them without repeated findViewById calls. Either inflate overload builds the
 * view tree and passes its root to bind, or a caller that already has the tree calls bind
 * directly. bind looks up each required child id in a fixed order and calls the private
 * constructor only when every lookup succeeds. The constructor copies the results into final
 * fields, so every field of an existing instance is non-null and never changes. The root returned
 * by getRoot must be a LinearLayout.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;
import com.chat.uikit.utils.NotificationReminderBanner;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class FragChatConversationLayoutBinding implements ViewBinding {
    /**
     * Root of the bound tree, set from the view passed to bind after a cast to LinearLayout; a
     * root of any other class fails with a ClassCastException before an instance exists.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView allReadTv;

    @NonNull
    public final TextView archiveTv;

    @NonNull
    public final AvatarView avatarView;

    @NonNull
    public final LinearLayout chatListHeader;

    /**
     * Declared as plain View, so bind accepts whatever view class carries this id, and callers get
     * only the View API unless they cast.
     */
    @NonNull
    public final View chatSectionIndicator;

    @NonNull
    public final TextView chatSectionTv;

    @NonNull
    public final AppCompatImageView deviceIv;

    @NonNull
    public final FrameLayout feedContainer;

    @NonNull
    public final TextView feedRefreshTv;

    @NonNull
    public final View feedSectionIndicator;

    @NonNull
    public final TextView feedSectionTv;

    @NonNull
    public final TextView feedUpdateBadge;

    @NonNull
    public final LinearLayout liveHighlightsRow;

    @NonNull
    public final HorizontalScrollView liveHighlightsScroll;

    @NonNull
    public final FrameLayout messageDawnHeader;

    /**
     * Custom banner class from the uikit utils package; bind requires a view with this id and this
     * type.
     */
    @NonNull
    public final NotificationReminderBanner notificationReminder;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Pull-to-refresh container from the SmartRefreshLayout library; bind looks it up like any
     * other child, not as the root.
     */
    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final AppCompatImageView rightIv;

    @NonNull
    public final AppCompatImageView searchIv;

    @NonNull
    public final FrameLayout searchLayout;

    @NonNull
    public final TextSwitcher textSwitcher;

    @NonNull
    public final TextView tvName;

    /**
     * Private, so instances come only from bind, which has already null-checked every argument;
     * the constructor itself does no checks and only assigns.
     */
    private FragChatConversationLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView allReadTv,
            @NonNull TextView archiveTv, @NonNull AvatarView avatarView, @NonNull LinearLayout chatListHeader,
            @NonNull View chatSectionIndicator, @NonNull TextView chatSectionTv,
            @NonNull AppCompatImageView deviceIv, @NonNull FrameLayout feedContainer,
            @NonNull TextView feedRefreshTv, @NonNull View feedSectionIndicator,
            @NonNull TextView feedSectionTv, @NonNull TextView feedUpdateBadge,
            @NonNull LinearLayout liveHighlightsRow, @NonNull HorizontalScrollView liveHighlightsScroll,
            @NonNull FrameLayout messageDawnHeader, @NonNull NotificationReminderBanner notificationReminder,
            @NonNull RecyclerView recyclerView, @NonNull SmartRefreshLayout refreshLayout,
            @NonNull AppCompatImageView rightIv, @NonNull AppCompatImageView searchIv,
            @NonNull FrameLayout searchLayout, @NonNull TextSwitcher textSwitcher,
            @NonNull TextView tvName) {
        this.rootView = rootView;
        this.allReadTv = allReadTv;
        this.archiveTv = archiveTv;
        this.avatarView = avatarView;
        this.chatListHeader = chatListHeader;
        this.chatSectionIndicator = chatSectionIndicator;
        this.chatSectionTv = chatSectionTv;
        this.deviceIv = deviceIv;
        this.feedContainer = feedContainer;
        this.feedRefreshTv = feedRefreshTv;
        this.feedSectionIndicator = feedSectionIndicator;
        this.feedSectionTv = feedSectionTv;
        this.feedUpdateBadge = feedUpdateBadge;
        this.liveHighlightsRow = liveHighlightsRow;
        this.liveHighlightsScroll = liveHighlightsScroll;
        this.messageDawnHeader = messageDawnHeader;
        this.notificationReminder = notificationReminder;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        this.rightIv = rightIv;
        this.searchIv = searchIv;
        this.searchLayout = searchLayout;
        this.textSwitcher = textSwitcher;
        this.tvName = tvName;
    }

    /**
     * Returns the same object that was passed to bind, typed as LinearLayout, so callers can
     * attach it or add it to a hierarchy.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shortcut for inflate(inflater, null, false): with no parent, the layout_ attributes on the
     * root are not applied and the root stays detached, so the caller must place getRoot() into a
     * hierarchy itself.
     */
    @NonNull
    public static FragChatConversationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates against parent with attachToParent false, so parent still generates the root's
     * LayoutParams while inflate returns the layout's own root; the root is attached through
     * addView only afterwards, if requested. When attachToParent is true, parent is dereferenced
     * and must be non-null.
     */
    @NonNull
    public static FragChatConversationLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing true here would make inflate return parent itself, and bind would then search
        // parent's children and cast parent to LinearLayout.
        View root = inflater.inflate(R.layout.frag_chat_conversation_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks the required ids one by one and returns a binding only when all of them are found.
     * Each step stores the id before its lookup, so when a lookup returns null, id still holds
     * exactly that missing id for the message below. ViewBindings.findChildViewById searches the
     * children of rootView, not rootView itself.
     */
    @NonNull
    public static FragChatConversationLayoutBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block gives every missing view a single exit: any break skips the
        // constructor call and falls through to the throw.
        missingId: {
            id = R.id.allReadTv;
            TextView allReadTv = ViewBindings.findChildViewById(rootView, id);
            if (allReadTv == null) {
                break missingId;
            }

            id = R.id.archiveTv;
            TextView archiveTv = ViewBindings.findChildViewById(rootView, id);
            if (archiveTv == null) {
                break missingId;
            }

            id = R.id.avatarView;
            AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
            if (avatarView == null) {
                break missingId;
            }

            id = R.id.chatListHeader;
            LinearLayout chatListHeader = ViewBindings.findChildViewById(rootView, id);
            if (chatListHeader == null) {
                break missingId;
            }

            // Typed as View, so any class carrying this id passes; the null test is the only
            // requirement.
            id = R.id.chatSectionIndicator;
            View chatSectionIndicator = ViewBindings.findChildViewById(rootView, id);
            if (chatSectionIndicator == null) {
                break missingId;
            }

            id = R.id.chatSectionTv;
            TextView chatSectionTv = ViewBindings.findChildViewById(rootView, id);
            if (chatSectionTv == null) {
                break missingId;
            }

            id = R.id.deviceIv;
            AppCompatImageView deviceIv = ViewBindings.findChildViewById(rootView, id);
            if (deviceIv == null) {
                break missingId;
            }

            id = R.id.feedContainer;
            FrameLayout feedContainer = ViewBindings.findChildViewById(rootView, id);
            if (feedContainer == null) {
                break missingId;
            }

            id = R.id.feedRefreshTv;
            TextView feedRefreshTv = ViewBindings.findChildViewById(rootView, id);
            if (feedRefreshTv == null) {
                break missingId;
            }

            id = R.id.feedSectionIndicator;
            View feedSectionIndicator = ViewBindings.findChildViewById(rootView, id);
            if (feedSectionIndicator == null) {
                break missingId;
            }

            id = R.id.feedSectionTv;
            TextView feedSectionTv = ViewBindings.findChildViewById(rootView, id);
            if (feedSectionTv == null) {
                break missingId;
            }

            id = R.id.feedUpdateBadge;
            TextView feedUpdateBadge = ViewBindings.findChildViewById(rootView, id);
            if (feedUpdateBadge == null) {
                break missingId;
            }

            id = R.id.liveHighlightsRow;
            LinearLayout liveHighlightsRow = ViewBindings.findChildViewById(rootView, id);
            if (liveHighlightsRow == null) {
                break missingId;
            }

            id = R.id.liveHighlightsScroll;
            HorizontalScrollView liveHighlightsScroll = ViewBindings.findChildViewById(rootView, id);
            if (liveHighlightsScroll == null) {
                break missingId;
            }

            id = R.id.messageDawnHeader;
            FrameLayout messageDawnHeader = ViewBindings.findChildViewById(rootView, id);
            if (messageDawnHeader == null) {
                break missingId;
            }

            id = R.id.notificationReminder;
            // findChildViewById is generic, so its result is cast to NotificationReminderBanner at
            // this assignment; a view of an unrelated class under this id throws
            // ClassCastException here instead of breaking out of the block.
            NotificationReminderBanner notificationReminder = ViewBindings.findChildViewById(rootView, id);
            if (notificationReminder == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.refreshLayout;
            SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            id = R.id.rightIv;
            AppCompatImageView rightIv = ViewBindings.findChildViewById(rootView, id);
            if (rightIv == null) {
                break missingId;
            }

            id = R.id.searchIv;
            AppCompatImageView searchIv = ViewBindings.findChildViewById(rootView, id);
            if (searchIv == null) {
                break missingId;
            }

            id = R.id.searchLayout;
            FrameLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
            if (searchLayout == null) {
                break missingId;
            }

            id = R.id.textSwitcher;
            TextSwitcher textSwitcher = ViewBindings.findChildViewById(rootView, id);
            if (textSwitcher == null) {
                break missingId;
            }

            id = R.id.tvName;
            TextView tvName = ViewBindings.findChildViewById(rootView, id);
            if (tvName == null) {
                break missingId;
            }

            // All twenty-three lookups have succeeded at this point. A root that is not a
            // LinearLayout fails at this cast with ClassCastException, not with the missing-view
            // message.
            return new FragChatConversationLayoutBinding((LinearLayout) rootView, allReadTv, archiveTv, avatarView,
                    chatListHeader, chatSectionIndicator, chatSectionTv, deviceIv, feedContainer, feedRefreshTv,
                    feedSectionIndicator, feedSectionTv, feedUpdateBadge, liveHighlightsRow, liveHighlightsScroll,
                    messageDawnHeader, notificationReminder, recyclerView, refreshLayout, rightIv, searchIv, searchLayout,
                    textSwitcher, tvName);
        }
        // Reached only through a break. For example, if the tree holds allReadTv and archiveTv but
        // lacks avatarView, the third step breaks with id equal to R.id.avatarView, so the message
        // carries that id's resource name. Views later in the check order are never examined, so
        // only the first missing one is reported.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
