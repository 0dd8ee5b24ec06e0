/*
 * Binds group members to rows with a display name, a 38-unit avatar and a role badge. For an admin
 * viewer it also adds a remove button that, once confirmed, passes the member to the endpoint
 * under SID_GROUP_ACTION_DEL. The admin flag is fixed at construction, so changing the viewer's
 * rights needs a new adapter. The removal itself happens in the endpoint's handler, and the
 * adapter never edits its own list.
 */
package com.chat.uikit.group.mange.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.utils.WKDialogUtils;
import com.chat.uikit.R;
import com.lorvevan.wukongim.entity.WKChannelMember;

import java.util.List;

public class GroupMemberActionAdapter extends BaseQuickAdapter<WKChannelMember, BaseViewHolder> {
    /**
     * Whether the viewer may strip manager rights; it is read on every bind.
     */
    private final boolean admin;
    /**
     * Endpoint key invoked with the WKChannelMember when the viewer confirms.
     */
    public static final String SID_GROUP_ACTION_DEL = "sid_group_action_manager_del";
    public GroupMemberActionAdapter(List<WKChannelMember> data, boolean admin) {
        super(R.layout.item_member_action_layout, data);
        this.admin = admin;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, WKChannelMember member) {
        // Display name is remark, else memberRemark, else memberName, with empty strings skipped.
        String showName = member.remark;
        if (TextUtils.isEmpty(showName))
            showName = TextUtils.isEmpty(member.memberRemark) ? member.memberName : member.memberRemark;
        baseViewHolder.setText(R.id.tvName, showName);
        AvatarView avatarView = baseViewHolder.getView(R.id.avatarView);
        avatarView.setSize(38f);
        avatarView.showMemberAvatar(member);
        // The badge shows only for role 1 (owner drawable and text) or role 2 (manager drawable
        // and text); every other role hides it.
        baseViewHolder.setGone(R.id.tvRole, member.role != 1 && member.role != 2);
        baseViewHolder.setTextColor(R.id.tvRole, Color.rgb(0x00, 0x4c, 0x55));
        if (member.role == 1) {
            baseViewHolder.setBackgroundResource(R.id.tvRole, R.drawable.ry_member_owner_badge);
            baseViewHolder.setText(R.id.tvRole, R.string.group_owner);
        } else if (member.role == 2) {
            baseViewHolder.setBackgroundResource(R.id.tvRole, R.drawable.ry_member_manager_badge);
            baseViewHolder.setText(R.id.tvRole, R.string.group_manager);
        } else {
            baseViewHolder.setGone(R.id.tvRole, true);
        }
        ImageView ivActionDel = baseViewHolder.getView(R.id.ivActionDel);

        // Owners never get a remove button, even for an admin viewer. Both branches set visibility
        // because recycled row views keep the previous binding's state.
        if (admin && member.role != 1) {
            ivActionDel.setVisibility(View.VISIBLE);
            String finalShowName = showName;
            ivActionDel.setOnClickListener(v ->
                    WKDialogUtils.getInstance().showDialog(getContext(),
                            "确定要移除 " + finalShowName + " 的管理员身份吗?",
                            null, true, null, null, 0, 0, new WKDialogUtils.IClickListener() {
                                @Override
                                public void onClick(int index) {
                                    // Only index 1 of the dialog reply triggers the endpoint.
                                    if (index == 1) {
                                        EndpointManager.getInstance().invoke(SID_GROUP_ACTION_DEL, member);
                                    }
                                }
                            }));
        } else {
            ivActionDel.setVisibility(View.GONE);
        }
    }
}
