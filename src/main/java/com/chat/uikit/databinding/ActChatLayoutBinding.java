/*
 * Connects the act_chat_layout view tree to typed fields so callers can use its views without
 * repeated findViewById calls. The layout is inflated through either inflate overload, and both
 * end in bind, which looks up each required descendant by id and stops at the first one it cannot
 * find. Two of the entries, chatUnreadLayout and topLayout, are included sub-layouts, so bind
 * wraps them in their own binding classes instead of storing bare views. The finished binding
 * holds no state other than these final references, and getRoot returns the RelativeLayout at the
 * top of the tree.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.views.RecyclerListView;
import com.chat.base.views.blurview.ShapeBlurView;
import com.chat.uikit.R;
import com.chat.uikit.view.ChatInputPanel;
import com.chat.uikit.view.ChatMorePanel;
import com.meldaro.textbannerlibrary.UIndicator;

public final class ActChatLayoutBinding implements ViewBinding {
    /**
     * The outer view of the inflated tree, which getRoot hands back. It is the same object as
     * rllChat, because bind passes rootView in for both.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ShapeBlurView blurView;

    @NonNull
    public final ChatInputPanel chatInputPanel;

    /**
     * Holds a nested binding rather than a view, so the included layout's own views are reached
     * through this object and its root through its getRoot.
     */
    @NonNull
    public final ChatUnreadLayoutBinding chatUnreadLayout;

    @NonNull
    public final AppCompatImageView imageView;

    @NonNull
    public final ImageView ivPinnedDetail;

    @NonNull
    public final LinearLayout llyPinContent;

    @NonNull
    public final ChatMorePanel morePanel;

    @NonNull
    public final UIndicator pinIndicator;

    @NonNull
    public final LinearLayout pinnedLayout;

    @NonNull
    public final RecyclerListView recyclerView;

    @NonNull
    public final FrameLayout recyclerViewContentLayout;

    @NonNull
    public final RelativeLayout recyclerViewLayout;

    /**
     * Refers to the root view itself and not to a descendant; see the note in bind on why it
     * cannot be looked up by id.
     */
    @NonNull
    public final RelativeLayout rllChat;

    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final TextView timeTv;

    /**
     * Also a nested binding for an included layout, created the same way as chatUnreadLayout.
     */
    @NonNull
    public final ChatTitleLayoutBinding topLayout;

    @NonNull
    public final LinearLayout topView;

    @NonNull
    public final TextView tvPinnedContent;

    @NonNull
    public final LinearLayout viewGroupLayout;

    /**
     * The constructor is private, so instances come only from bind, which passes a value for every
     * argument only after all the lookups have succeeded.
     */
    private ActChatLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ShapeBlurView blurView,
                                 @NonNull ChatInputPanel chatInputPanel,
                                 @NonNull ChatUnreadLayoutBinding chatUnreadLayout,
                                 @NonNull AppCompatImageView imageView, @NonNull ImageView ivPinnedDetail,
                                 @NonNull LinearLayout llyPinContent, @NonNull ChatMorePanel morePanel,
                                 @NonNull UIndicator pinIndicator, @NonNull LinearLayout pinnedLayout,
                                 @NonNull RecyclerListView recyclerView,
                                 @NonNull FrameLayout recyclerViewContentLayout,
                                 @NonNull RelativeLayout recyclerViewLayout, @NonNull RelativeLayout rllChat,
                                 @NonNull RelativeLayout rootLayout, @NonNull TextView timeTv,
                                 @NonNull ChatTitleLayoutBinding topLayout, @NonNull LinearLayout topView,
                                 @NonNull TextView tvPinnedContent, @NonNull LinearLayout viewGroupLayout) {
        this.rootView = rootView;
        this.blurView = blurView;
        this.chatInputPanel = chatInputPanel;
        this.chatUnreadLayout = chatUnreadLayout;
        this.imageView = imageView;
        this.ivPinnedDetail = ivPinnedDetail;
        this.llyPinContent = llyPinContent;
        this.morePanel = morePanel;
        this.pinIndicator = pinIndicator;
        this.pinnedLayout = pinnedLayout;
        this.recyclerView = recyclerView;
        this.recyclerViewContentLayout = recyclerViewContentLayout;
        this.recyclerViewLayout = recyclerViewLayout;
        this.rllChat = rllChat;
        this.rootLayout = rootLayout;
        this.timeTv = timeTv;
        this.topLayout = topLayout;
        this.topView = topView;
        this.tvPinnedContent = tvPinnedContent;
        this.viewGroupLayout = viewGroupLayout;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActChatLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching, so the root gets no layout params from a
        // container until some later code adds it to one.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActChatLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // The inflater is called with attachToRoot false in every case and attaching is done by
        // hand on the next lines, so the root returned here is the inflated layout and not the
        // parent. Callers that pass true must also supply a non-null parent, because
        // parent.addView is called directly.
        View root = inflater.inflate(R.layout.act_chat_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActChatLayoutBinding bind(@NonNull View rootView) {
        // id is set before each lookup, so when a lookup fails and the block is left, id still
        // holds the id that was not found and the error message can name it.
        int id;
        // Leaving this labeled block skips the return and falls through to the throw below, which
        // is the only way bind ends without a binding.
        missingId:
        {
            id = R.id.blurView;
            ShapeBlurView blurView = ViewBindings.findChildViewById(rootView, id);
            if (blurView == null) {
                break missingId;
            }

            id = R.id.chat_input_panel;
            ChatInputPanel chatInputPanel = ViewBindings.findChildViewById(rootView, id);
            if (chatInputPanel == null) {
                break missingId;
            }

            id = R.id.chatUnreadLayout;
            // An included layout is first found as a plain View, because only its binding class
            // knows the types of the views inside it.
            View chatUnreadLayout = ViewBindings.findChildViewById(rootView, id);
            if (chatUnreadLayout == null) {
                break missingId;
            }
            // The nested bind runs its own checks and can throw its own missing-view error for ids
            // inside the included layout before the lookups below are tried.
            ChatUnreadLayoutBinding binding_chatUnreadLayout = ChatUnreadLayoutBinding.bind(chatUnreadLayout);

            id = R.id.imageView;
            AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.ivPinnedDetail;
            ImageView ivPinnedDetail = ViewBindings.findChildViewById(rootView, id);
            if (ivPinnedDetail == null) {
                break missingId;
            }

            id = R.id.llyPinContent;
            LinearLayout llyPinContent = ViewBindings.findChildViewById(rootView, id);
            if (llyPinContent == null) {
                break missingId;
            }

            id = R.id.more_panel;
            ChatMorePanel morePanel = ViewBindings.findChildViewById(rootView, id);
            if (morePanel == null) {
                break missingId;
            }

            id = R.id.pinIndicator;
            UIndicator pinIndicator = ViewBindings.findChildViewById(rootView, id);
            if (pinIndicator == null) {
                break missingId;
            }

            id = R.id.pinnedLayout;
            LinearLayout pinnedLayout = ViewBindings.findChildViewById(rootView, id);
            if (pinnedLayout == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerListView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.recyclerViewContentLayout;
            FrameLayout recyclerViewContentLayout = ViewBindings.findChildViewById(rootView, id);
            if (recyclerViewContentLayout == null) {
                break missingId;
            }

            id = R.id.recyclerViewLayout;
            RelativeLayout recyclerViewLayout = ViewBindings.findChildViewById(rootView, id);
            if (recyclerViewLayout == null) {
                break missingId;
            }

            // ViewBindings.findChildViewById searches only the views under rootView and skips
            // rootView itself, so the root's own id would never match. The root is therefore cast
            // directly, and this throws ClassCastException if the layout's top view is not a
            // RelativeLayout.
            RelativeLayout rllChat = (RelativeLayout) rootView;

            id = R.id.rootLayout;
            RelativeLayout rootLayout = ViewBindings.findChildViewById(rootView, id);
            if (rootLayout == null) {
                break missingId;
            }

            id = R.id.timeTv;
            TextView timeTv = ViewBindings.findChildViewById(rootView, id);
            if (timeTv == null) {
                break missingId;
            }

            id = R.id.topLayout;
            View topLayout = ViewBindings.findChildViewById(rootView, id);
            if (topLayout == null) {
                break missingId;
            }
            ChatTitleLayoutBinding binding_topLayout = ChatTitleLayoutBinding.bind(topLayout);

            id = R.id.topView;
            LinearLayout topView = ViewBindings.findChildViewById(rootView, id);
            if (topView == null) {
                break missingId;
            }

            id = R.id.tvPinnedContent;
            TextView tvPinnedContent = ViewBindings.findChildViewById(rootView, id);
            if (tvPinnedContent == null) {
                break missingId;
            }

            id = R.id.viewGroupLayout;
            LinearLayout viewGroupLayout = ViewBindings.findChildViewById(rootView, id);
            if (viewGroupLayout == null) {
                break missingId;
            }

            // This line is reached only when all the lookups above have returned non-null, so
            // every public field of the new binding is set.
            return new ActChatLayoutBinding((RelativeLayout) rootView, blurView, chatInputPanel,
                    binding_chatUnreadLayout, imageView, ivPinnedDetail, llyPinContent, morePanel, pinIndicator,
                    pinnedLayout, recyclerView, recyclerViewContentLayout, recyclerViewLayout, rllChat, rootLayout,
                    timeTv, binding_topLayout, topView, tvPinnedContent, viewGroupLayout);
        }
        // getResourceName turns the numeric id into package:type/entry form. For example, a
        // missing blurView gives a message ending in com.chat.uikit:id/blurView.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
