/*
 * Reads the group from the extra, syncs its members, then lists the stored members whose status is
 * 2. While the screen lives it answers the adapter's delete endpoint by calling removeBlacklist,
 * and drops the row once the server agrees. The endpoint is removed in onDestroy.
 */
package com.chat.uikit.group.mange;

import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActGroupBlackListLayoutBinding;
import com.chat.uikit.group.GroupModel;
import com.chat.uikit.group.mange.adapter.GroupBlackListAdapter;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelMember;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.ArrayList;
import java.util.List;

/** The blacklisted members of a group (extra "groupId"), each of which can be taken off the blacklist. */
public class GroupBlackListActivity extends WKBaseActivity<ActGroupBlackListLayoutBinding> {
    private String groupId;
    private GroupBlackListAdapter adapter;

    @Override
    protected ActGroupBlackListLayoutBinding getViewBinding() {
        return ActGroupBlackListLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initPresenter() {
        groupId = getIntent().getStringExtra("groupId");
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.group_black_list_title);
    }

    @Override
    protected void initView() {
        // The list is built once from the stored members, so pull-to-refresh and paging are turned
        // off.
        wkVBinding.refreshLayout.setEnableRefresh(false);
        wkVBinding.refreshLayout.setEnableLoadMore(false);
    }

    @Override
    protected void initListener() {
        // The adapter invokes this endpoint with the row's WKChannelMember. The handler returns
        // null because the result arrives later through the listener.
        EndpointManager.getInstance().setMethod(GroupBlackListAdapter.SID_GROUP_BLACKLIST_DEL, object -> {
            WKChannelMember member = (WKChannelMember) object;
            GroupModel.getInstance().removeBlacklist(groupId, member, (code, msg) -> {
                // On code 200 GroupModel has already stored the member with status 1, so only the
                // row needs removing here.
                if (code == 200) adapter.remove(member);
                else showToast(msg);
            });
            return null;
        });
    }

    @Override
    protected void initData() {
        GroupModel.getInstance().syncMembers(groupId, (code, msg) -> {
            // A failed sync only shows a toast. The list is still built from the members the IM
            // layer already holds, which may be older.
            if (code != 200) showToast(msg);
            List<WKChannelMember> blacklisted = new ArrayList<>();
            for (WKChannelMember member : WKIM.getInstance().getChannelMembersManager().getMembers(groupId, WKChannelType.GROUP)) {
                // Status 2 marks a blacklisted member; removeBlacklist sets it back to 1.
                if (member.status == 2) blacklisted.add(member);
            }
            adapter = new GroupBlackListAdapter(blacklisted);
            initAdapter(wkVBinding.recyclerView, adapter);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the method stops the global endpoint from holding this activity and its adapter
        // after the screen is gone.
        EndpointManager.getInstance().remove(GroupBlackListAdapter.SID_GROUP_BLACKLIST_DEL);
    }
}
