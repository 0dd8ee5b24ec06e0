/*
 * Connects the act_chat_personal_layout view tree to typed fields. The two inflate overloads build
 * the tree and then call bind, and bind looks up fifteen descendants by id in a fixed order. bind
 * throws at the first id that is absent, so a binding either holds every view or is never created.
 * Unlike the chat screen binding, it has no included sub-layouts and no field that refers to the
 * root.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;
import com.chat.base.ui.components.SwitchView;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class ActChatPersonalLayoutBinding implements ViewBinding {
    /**
     * The top LinearLayout of the tree, returned by getRoot. It is only cast in bind and never
     * looked up by id.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatImageView addIv;

    @NonNull
    public final AvatarView avatarView;

    @NonNull
    public final SwitchView chatPWDSwitchView;

    @NonNull
    public final LinearLayout chatPwdView;

    @NonNull
    public final LinearLayout clearChatMsgLayout;

    @NonNull
    public final LinearLayout findContentLayout;

    @NonNull
    public final LinearLayout msgReceiptLayout;

    @NonNull
    public final SwitchView msgReceiptSwitchView;

    @NonNull
    public final LinearLayout msgRemindLayout;

    @NonNull
    public final SwitchView muteSwitchView;

    @NonNull
    public final TextView nameTv;

    @NonNull
    public final LinearLayout profileLayout;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final LinearLayout reportLayout;

    @NonNull
    public final SwitchView stickSwitchView;

    /**
     * The constructor is private, so the only way to get an instance is through bind, which passes
     * it non-null views.
     */
    private ActChatPersonalLayoutBinding(@NonNull LinearLayout rootView, @NonNull AppCompatImageView addIv,
                                         @NonNull AvatarView avatarView, @NonNull SwitchView chatPWDSwitchView,
                                         @NonNull LinearLayout chatPwdView, @NonNull LinearLayout clearChatMsgLayout,
                                         @NonNull LinearLayout findContentLayout, @NonNull LinearLayout msgReceiptLayout,
                                         @NonNull SwitchView msgReceiptSwitchView, @NonNull LinearLayout msgRemindLayout,
                                         @NonNull SwitchView muteSwitchView, @NonNull TextView nameTv,
                                         @NonNull LinearLayout profileLayout, @NonNull SmartRefreshLayout refreshLayout,
                                         @NonNull LinearLayout reportLayout, @NonNull SwitchView stickSwitchView) {
        this.rootView = rootView;
        this.addIv = addIv;
        this.avatarView = avatarView;
        this.chatPWDSwitchView = chatPWDSwitchView;
        this.chatPwdView = chatPwdView;
        this.clearChatMsgLayout = clearChatMsgLayout;
        this.findContentLayout = findContentLayout;
        this.msgReceiptLayout = msgReceiptLayout;
        this.msgReceiptSwitchView = msgReceiptSwitchView;
        this.msgRemindLayout = msgRemindLayout;
        this.muteSwitchView = muteSwitchView;
        this.nameTv = nameTv;
        this.profileLayout = profileLayout;
        this.refreshLayout = refreshLayout;
        this.reportLayout = reportLayout;
        this.stickSwitchView = stickSwitchView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActChatPersonalLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the root's layout params come from
        // whatever container later adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActChatPersonalLayoutBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false on this call no matter what the caller passed, and the attaching
        // is done on the next line instead, so bind receives the inflated root and not the parent.
        // If attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.act_chat_personal_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActChatPersonalLayoutBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a failed lookup it identifies the view
        // that is missing.
        int id;
        // A null result breaks out of this block to the throw, which is how bind stops at the
        // first missing view without building a partial binding.
        missingId:
        {
            id = R.id.addIv;
            // findChildViewById searches below rootView and not rootView itself, so every id here
            // must belong to a descendant of the root.
            AppCompatImageView addIv = ViewBindings.findChildViewById(rootView, id);
            if (addIv == null) {
                break missingId;
            }

            id = R.id.avatarView;
            AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
            if (avatarView == null) {
                break missingId;
            }

            id = R.id.chatPWDSwitchView;
            SwitchView chatPWDSwitchView = ViewBindings.findChildViewById(rootView, id);
            if (chatPWDSwitchView == null) {
                break missingId;
            }

            id = R.id.chatPwdView;
            LinearLayout chatPwdView = ViewBindings.findChildViewById(rootView, id);
            if (chatPwdView == null) {
                break missingId;
            }

            id = R.id.clearChatMsgLayout;
            LinearLayout clearChatMsgLayout = ViewBindings.findChildViewById(rootView, id);
            if (clearChatMsgLayout == null) {
                break missingId;
            }

            id = R.id.findContentLayout;
            LinearLayout findContentLayout = ViewBindings.findChildViewById(rootView, id);
            if (findContentLayout == null) {
                break missingId;
            }

            id = R.id.msgReceiptLayout;
            LinearLayout msgReceiptLayout = ViewBindings.findChildViewById(rootView, id);
            if (msgReceiptLayout == null) {
                break missingId;
            }

            id = R.id.msgReceiptSwitchView;
            SwitchView msgReceiptSwitchView = ViewBindings.findChildViewById(rootView, id);
            if (msgReceiptSwitchView == null) {
                break missingId;
            }

            id = R.id.msgRemindLayout;
            LinearLayout msgRemindLayout = ViewBindings.findChildViewById(rootView, id);
            if (msgRemindLayout == null) {
                break missingId;
            }

            id = R.id.muteSwitchView;
            SwitchView muteSwitchView = ViewBindings.findChildViewById(rootView, id);
            if (muteSwitchView == null) {
                break missingId;
            }

            id = R.id.nameTv;
            TextView nameTv = ViewBindings.findChildViewById(rootView, id);
            if (nameTv == null) {
                break missingId;
            }

            id = R.id.profileLayout;
            LinearLayout profileLayout = ViewBindings.findChildViewById(rootView, id);
            if (profileLayout == null) {
                break missingId;
            }

            // refreshLayout is found by id like the others, so it must be a descendant of the root
            // and not the root itself, whose type bind takes to be LinearLayout.
            id = R.id.refreshLayout;
            SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            id = R.id.reportLayout;
            LinearLayout reportLayout = ViewBindings.findChildViewById(rootView, id);
            if (reportLayout == null) {
                break missingId;
            }

            id = R.id.stickSwitchView;
            SwitchView stickSwitchView = ViewBindings.findChildViewById(rootView, id);
            if (stickSwitchView == null) {
                break missingId;
            }

            // The cast of rootView throws ClassCastException if the layout's top view is not a
            // LinearLayout, and it runs only after all fifteen lookups have succeeded.
            return new ActChatPersonalLayoutBinding((LinearLayout) rootView, addIv, avatarView, chatPWDSwitchView,
                    chatPwdView, clearChatMsgLayout, findContentLayout, msgReceiptLayout, msgReceiptSwitchView,
                    msgRemindLayout, muteSwitchView, nameTv, profileLayout, refreshLayout, reportLayout,
                    stickSwitchView);
        }
        // getResourceName builds a readable name from id, such as com.chat.uikit:id/nameTv when
        // nameTv is absent, which is then joined to the message of the thrown exception.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
