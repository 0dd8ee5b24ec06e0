/*
 * Binds each blacklisted group member to a row with a display name, avatar and remove button, and
 * on confirmation passes the member to the endpoint registered under SID_GROUP_BLACKLIST_DEL. The
 * adapter never changes its own data, so a row stays until the list is updated elsewhere.
 */
package com.chat.uikit.group.mange.adapter;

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

public class GroupBlackListAdapter extends BaseQuickAdapter<WKChannelMember, BaseViewHolder> {
    /**
     * Endpoint key that the confirm action invokes, with the WKChannelMember as argument.
     */
    public static final String SID_GROUP_BLACKLIST_DEL = "sid_group_action_blacklist_del";
    public GroupBlackListAdapter(List<WKChannelMember> data) {
        super(R.layout.item_member_action_layout, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, WKChannelMember member) {
        // The name falls back from remark to memberRemark to memberName, and an empty string
        // counts as missing, so a member with only memberName set shows that name.
        String showName = member.remark;
        if (TextUtils.isEmpty(showName))
            showName = TextUtils.isEmpty(member.memberRemark) ? member.memberName : member.memberRemark;
        baseViewHolder.setText(R.id.tvName, showName);
        AvatarView avatarView = baseViewHolder.getView(R.id.avatarView);
        avatarView.showMemberAvatar(member);
        // The role badge is always hidden in this list, whatever the member's role.
        baseViewHolder.setGone(R.id.tvRole, true);
        ImageView ivActionDel = baseViewHolder.getView(R.id.ivActionDel);
        ivActionDel.setVisibility(View.VISIBLE);
        // Copied to an effectively final local so the click lambda can capture it.
        String finalShowName = showName;
        ivActionDel.setOnClickListener(v ->
                WKDialogUtils.getInstance().showDialog(getContext(), "确定要将 " + finalShowName + " 的移出黑名单?",
                        null, true, null, null, 0, 0, new WKDialogUtils.IClickListener() {
                            @Override
                            public void onClick(int index) {
                                // Only dialog index 1 triggers removal; any other index does
                                // nothing here.
                                if (index == 1) {
                                    EndpointManager.getInstance().invoke(SID_GROUP_BLACKLIST_DEL, member);
                                }
                            }
                        }));
    }
}
