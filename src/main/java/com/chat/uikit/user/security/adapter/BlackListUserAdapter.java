/*
 * Binds each blocked-user entry into an item_user_black_list row. The row shows a display name in
 * tvName and an avatar looked up by the entry's uid as a personal channel.
 */
package com.chat.uikit.user.security.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;
import com.chat.uikit.user.security.entity.UserBlackListEntity;
import com.lorvevan.wukongim.entity.WKChannelType;

public class BlackListUserAdapter extends BaseQuickAdapter<UserBlackListEntity, BaseViewHolder> {
    public BlackListUserAdapter() {
        super(R.layout.item_user_black_list);
    }

    @Override
    protected void convert(BaseViewHolder holder, UserBlackListEntity userBlackListEntity) {
        String name;
        // TextUtils.isEmpty is true for null as well as "", so an entry with no name shows its
        // username instead.
        if (TextUtils.isEmpty(userBlackListEntity.name)) {
            name = userBlackListEntity.username;
        }else {
            name = userBlackListEntity.name;
        }
        holder.setText(R.id.tvName,name);
        AvatarView avatarView = holder.getView(R.id.avatarView);
        avatarView.showAvatar(userBlackListEntity.uid, WKChannelType.PERSONAL);
    }
}
