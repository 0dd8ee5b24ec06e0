/*
 * Connects the act_choose_video_call_members_layout tree to typed fields: two RecyclerViews, a
 * side bar with its tip view, and a refresh container. Both inflate overloads end in bind, which
 * finds each descendant by id in a fixed order and throws at the first that is missing. The
 * binding keeps only these final view references, and getRoot returns the outer LinearLayout.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.views.sidebar.QuickSideBarTipsView;
import com.chat.base.views.sidebar.QuickSideBarView;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class ActChooseVideoCallMembersLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final QuickSideBarTipsView quickSideBarTipsView;

    @NonNull
    public final QuickSideBarView quickSideBarView;

    /**
     * Found by R.id.recyclerView, the same id the chat screen binding uses, which is harmless
     * because each lookup searches only its own root's tree. Here the type is the plain
     * RecyclerView rather than RecyclerListView.
     */
    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    /**
     * A second RecyclerView, found under its own id, so the two lists can never be confused by the
     * lookups.
     */
    @NonNull
    public final RecyclerView selectUserRecyclerView;

    /**
     * Private, so bind is the only place instances are created, and that happens only after every
     * lookup has returned non-null.
     */
    private ActChooseVideoCallMembersLayoutBinding(@NonNull LinearLayout rootView,
                                                   @NonNull QuickSideBarTipsView quickSideBarTipsView,
                                                   @NonNull QuickSideBarView quickSideBarView,
                                                   @NonNull RecyclerView recyclerView,
                                                   @NonNull SmartRefreshLayout refreshLayout,
                                                   @NonNull RecyclerView selectUserRecyclerView) {
        this.rootView = rootView;
        this.quickSideBarTipsView = quickSideBarTipsView;
        this.quickSideBarView = quickSideBarView;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        this.selectUserRecyclerView = selectUserRecyclerView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActChooseVideoCallMembersLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and false, leaving the root detached and without
        // parent-derived layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActChooseVideoCallMembersLayoutBinding inflate(@NonNull LayoutInflater inflater,
                                                                 @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches the tree itself; attaching happens on the next lines when
        // requested, and a true flag then needs a non-null parent.
        View root = inflater.inflate(R.layout.act_choose_video_call_members_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActChooseVideoCallMembersLayoutBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, once a lookup fails, it tells the code after the block
        // which view was missing.
        int id;
        // A failed lookup breaks out of this block, skipping the return so that control reaches
        // the throw.
        missingId:
        {
            id = R.id.quickSideBarTipsView;
            // findChildViewById skips rootView itself, so these ids must sit on descendants, not
            // on the outer LinearLayout.
            QuickSideBarTipsView quickSideBarTipsView = ViewBindings.findChildViewById(rootView, id);
            if (quickSideBarTipsView == null) {
                break missingId;
            }

            id = R.id.quickSideBarView;
            QuickSideBarView quickSideBarView = ViewBindings.findChildViewById(rootView, id);
            if (quickSideBarView == null) {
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

            id = R.id.selectUserRecyclerView;
            RecyclerView selectUserRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (selectUserRecyclerView == null) {
                break missingId;
            }

            // Runs only when all five views were found. The cast throws ClassCastException if the
            // root is not a LinearLayout.
            return new ActChooseVideoCallMembersLayoutBinding((LinearLayout) rootView, quickSideBarTipsView,
                    quickSideBarView, recyclerView, refreshLayout, selectUserRecyclerView);
        }
        // Gives a readable id such as com.chat.uikit:id/refreshLayout, so the NullPointerException
        // message names the missing view and not just a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
