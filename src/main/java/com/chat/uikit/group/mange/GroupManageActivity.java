/*
 * Reads the group from the extra, syncs its members, then lists the stored members with role 1 or
 * 2, sorted by role. It records whether the current user is the role-1 member and passes that flag
 * to the adapter. The adapter's delete endpoint calls removeManager and drops the row on success.
 * A separate row opens the blacklist screen.
 */
package com.chat.uikit.group.mange;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActGroupManageLayoutBinding;
import com.chat.uikit.group.GroupModel;
import com.chat.uikit.group.mange.adapter.GroupMemberActionAdapter;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelMember;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Manages a group (extra "groupId"): lists its owner and managers, lets the owner take a manager's role away, and
 * opens the group's blacklist.
 */
public class GroupManageActivity extends WKBaseActivity<ActGroupManageLayoutBinding> {
    private String groupId;
    private GroupMemberActionAdapter adapter;

    @Override
    protected ActGroupManageLayoutBinding getViewBinding() {
        return ActGroupManageLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initPresenter() {
        groupId = getIntent().getStringExtra("groupId");
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.group_manage_title);
    }

    @Override
    protected void initView() {
        wkVBinding.refreshLayout.setEnableRefresh(false);
        wkVBinding.refreshLayout.setEnableLoadMore(false);
    }

    @Override
    protected void initListener() {
        // The blacklist screen gets the same groupId extra it reads in its own initPresenter.
        wkVBinding.blackListLayout.setOnClickListener(v -> startActivity(
                new Intent(this, GroupBlackListActivity.class).putExtra("groupId", groupId)));
        // The adapter invokes this endpoint with the row's member. The handler returns null
        // because the server result arrives later through the listener.
        EndpointManager.getInstance().setMethod(GroupMemberActionAdapter.SID_GROUP_ACTION_DEL, object -> {
            WKChannelMember member = (WKChannelMember) object;
            GroupModel.getInstance().removeManager(groupId, member, (code, msg) -> {
                // On code 200 GroupModel has already stored the member with role 0, so only the
                // row is removed.
                if (code == 200) adapter.remove(member);
                else showToast(msg);
            });
            return null;
        });
    }

    @Override
    protected void initData() {
        GroupModel.getInstance().syncMembers(groupId, (code, msg) -> {
            // A failed sync only shows a toast. The list still comes from the members already
            // stored locally.
            if (code != 200) showToast(msg);
            List<WKChannelMember> managers = new ArrayList<>();
            boolean owner = false;
            for (WKChannelMember member : WKIM.getInstance().getChannelMembersManager().getMembers(groupId, WKChannelType.GROUP)) {
                // Only roles 1 and 2 are listed; every other member is skipped.
                if (member.role != 1 && member.role != 2) continue;
                managers.add(member);
                // The flag is true only when a role-1 member's UID equals the logged-in UID.
                if (member.role == 1 && TextUtils.equals(member.memberUID, WKConfig.getInstance().getUid())) owner = true;
            }
            // Ascending role puts role 1 first. For example, roles [2, 1, 2] become [1, 2, 2].
            // List.sort is stable, so the role-2 rows keep their stored order.
            managers.sort(Comparator.comparingInt(member -> member.role));
            adapter = new GroupMemberActionAdapter(managers, owner);
            initAdapter(wkVBinding.recyclerView, adapter);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the method stops the global endpoint from pointing at this destroyed activity.
        EndpointManager.getInstance().remove(GroupMemberActionAdapter.SID_GROUP_ACTION_DEL);
    }
}
