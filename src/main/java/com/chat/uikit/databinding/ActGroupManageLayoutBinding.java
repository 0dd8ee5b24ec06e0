/*
 * Holds typed references to the views in the act_group_manage_layout resource, so callers can
 * reach them without repeated id lookups. Callers either use an inflate overload, which inflates
 * the layout and hands its root to bind, or call bind on a view that is already inflated. bind
 * looks up each child id in a fixed order and stops at the first id it cannot find, throwing with
 * that id's resource name. It builds an instance only when all fourteen lookups succeed. Every
 * field is final and is set once in the private constructor, so a binding keeps referring to the
 * views it was created with.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.SwitchView;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * The public fields are five LinearLayouts, six SwitchViews, one TextView, one RecyclerView and
 * one SmartRefreshLayout, each found by the id of the same name.
 */
public final class ActGroupManageLayoutBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot; it is typed as LinearLayout because bind
     * casts the root to that type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout allowMemberPinnedMessageLayout;

    @NonNull
    public final SwitchView allowMemberPinnedMessageSwitch;

    @NonNull
    public final SwitchView allowNewMembersViewHistoryMsgSwitch;

    @NonNull
    public final LinearLayout blackListLayout;

    @NonNull
    public final TextView disbandBtn;

    @NonNull
    public final LinearLayout disbandLayout;

    @NonNull
    public final SwitchView forbiddenAddFriendSwitch;

    @NonNull
    public final SwitchView fullStaffBanSwitch;

    @NonNull
    public final LinearLayout groupOwnerTransferLayout;

    @NonNull
    public final SwitchView inviteConfirmationSwitch;

    @NonNull
    public final LinearLayout membersVisibilityLayout;

    @NonNull
    public final SwitchView membersVisibilitySwitch;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    private ActGroupManageLayoutBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout allowMemberPinnedMessageLayout,
            @NonNull SwitchView allowMemberPinnedMessageSwitch,
            @NonNull SwitchView allowNewMembersViewHistoryMsgSwitch, @NonNull LinearLayout blackListLayout,
            @NonNull TextView disbandBtn, @NonNull LinearLayout disbandLayout,
            @NonNull SwitchView forbiddenAddFriendSwitch, @NonNull SwitchView fullStaffBanSwitch,
            @NonNull LinearLayout groupOwnerTransferLayout, @NonNull SwitchView inviteConfirmationSwitch,
            @NonNull LinearLayout membersVisibilityLayout, @NonNull SwitchView membersVisibilitySwitch,
            @NonNull RecyclerView recyclerView, @NonNull SmartRefreshLayout refreshLayout) {
        this.rootView = rootView;
        this.allowMemberPinnedMessageLayout = allowMemberPinnedMessageLayout;
        this.allowMemberPinnedMessageSwitch = allowMemberPinnedMessageSwitch;
        this.allowNewMembersViewHistoryMsgSwitch = allowNewMembersViewHistoryMsgSwitch;
        this.blackListLayout = blackListLayout;
        this.disbandBtn = disbandBtn;
        this.disbandLayout = disbandLayout;
        this.forbiddenAddFriendSwitch = forbiddenAddFriendSwitch;
        this.fullStaffBanSwitch = fullStaffBanSwitch;
        this.groupOwnerTransferLayout = groupOwnerTransferLayout;
        this.inviteConfirmationSwitch = inviteConfirmationSwitch;
        this.membersVisibilityLayout = membersVisibilityLayout;
        this.membersVisibilitySwitch = membersVisibilitySwitch;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root gets no LayoutParams from a container and is not attached anywhere;
     * the caller decides where it goes.
     */
    @NonNull
    public static ActGroupManageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActGroupManageLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so it can supply LayoutParams, while false makes inflate
        // return the layout's own root instead of the parent, and that root is what bind needs.
        View root = inflater.inflate(R.layout.act_group_manage_layout, parent, false);
        // Setting attachToParent to true needs a non-null parent, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActGroupManageLayoutBinding bind(@NonNull View rootView) {
        // Each lookup keeps its id so the first missing view can be named in the exception.
        int id;
        // Any failed lookup breaks out of this block past the return and lands on the throw below,
        // with id still holding the value that failed; the block itself can only end by returning
        // or breaking.
        missingId: {
            id = R.id.allowMemberPinnedMessageLayout;
            // findChildViewById searches the views beneath rootView and returns null when the id
            // is absent, and that null is what triggers the break.
            LinearLayout allowMemberPinnedMessageLayout = ViewBindings.findChildViewById(rootView, id);
            if (allowMemberPinnedMessageLayout == null) {
                break missingId;
            }

            id = R.id.allowMemberPinnedMessageSwitch;
            SwitchView allowMemberPinnedMessageSwitch = ViewBindings.findChildViewById(rootView, id);
            if (allowMemberPinnedMessageSwitch == null) {
                break missingId;
            }

            id = R.id.allowNewMembersViewHistoryMsgSwitch;
            SwitchView allowNewMembersViewHistoryMsgSwitch = ViewBindings.findChildViewById(rootView, id);
            if (allowNewMembersViewHistoryMsgSwitch == null) {
                break missingId;
            }

            id = R.id.blackListLayout;
            LinearLayout blackListLayout = ViewBindings.findChildViewById(rootView, id);
            if (blackListLayout == null) {
                break missingId;
            }

            id = R.id.disbandBtn;
            TextView disbandBtn = ViewBindings.findChildViewById(rootView, id);
            if (disbandBtn == null) {
                break missingId;
            }

            id = R.id.disbandLayout;
            LinearLayout disbandLayout = ViewBindings.findChildViewById(rootView, id);
            if (disbandLayout == null) {
                break missingId;
            }

            id = R.id.forbiddenAddFriendSwitch;
            SwitchView forbiddenAddFriendSwitch = ViewBindings.findChildViewById(rootView, id);
            if (forbiddenAddFriendSwitch == null) {
                break missingId;
            }

            id = R.id.fullStaffBanSwitch;
            SwitchView fullStaffBanSwitch = ViewBindings.findChildViewById(rootView, id);
            if (fullStaffBanSwitch == null) {
                break missingId;
            }

            id = R.id.groupOwnerTransferLayout;
            LinearLayout groupOwnerTransferLayout = ViewBindings.findChildViewById(rootView, id);
            if (groupOwnerTransferLayout == null) {
                break missingId;
            }

            id = R.id.inviteConfirmationSwitch;
            SwitchView inviteConfirmationSwitch = ViewBindings.findChildViewById(rootView, id);
            if (inviteConfirmationSwitch == null) {
                break missingId;
            }

            id = R.id.membersVisibilityLayout;
            LinearLayout membersVisibilityLayout = ViewBindings.findChildViewById(rootView, id);
            if (membersVisibilityLayout == null) {
                break missingId;
            }

            id = R.id.membersVisibilitySwitch;
            SwitchView membersVisibilitySwitch = ViewBindings.findChildViewById(rootView, id);
            if (membersVisibilitySwitch == null) {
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

            // The cast requires the root view to be a LinearLayout; the arguments follow the
            // constructor's parameter order.
            return new ActGroupManageLayoutBinding((LinearLayout) rootView, allowMemberPinnedMessageLayout,
                    allowMemberPinnedMessageSwitch, allowNewMembersViewHistoryMsgSwitch, blackListLayout, disbandBtn,
                    disbandLayout, forbiddenAddFriendSwitch, fullStaffBanSwitch, groupOwnerTransferLayout,
                    inviteConfirmationSwitch, membersVisibilityLayout, membersVisibilitySwitch, recyclerView,
                    refreshLayout);
        }
        // getResourceName returns the "package:type/entry" form. For example, if disbandBtn is the
        // first view missing, id equals R.id.disbandBtn and the message ends in ":id/disbandBtn".
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means a caller never gets a binding with some views
        // unset.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
