/*
 * Binds saved account records into list rows that show name, short id and avatar. It compares each
 * record's uid with the logged-in user from WKConfig and shows selectAccountLayout only on the row
 * of the current account. Every row is re-bound through convert, so the marker follows whichever
 * user WKConfig reports at bind time.
 */
package com.chat.uikit.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.AccountRecordItem;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.List;

public class ChangeAccountItemAdapter extends BaseQuickAdapter<AccountRecordItem, BaseViewHolder> {
    Activity activityT;

    public ChangeAccountItemAdapter(List<AccountRecordItem> data, Activity mActivity) {
        super(R.layout.item_account_list_layout, data);
        this.activityT = mActivity;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, AccountRecordItem t) {
        holder.setText(R.id.userNameTV, t.displayName);
        holder.setText(R.id.imShortTV, t.imShort);
        UserInfoEntity userInfoEntity = WKConfig.getInstance().getUserInfo();

        AvatarView userImage1IV = holder.getView(R.id.userImage1IV);
        // TextUtils.equals treats two null uids as equal, so such a row would also be marked as
        // selected.
        holder.getView(R.id.selectAccountLayout).setVisibility(TextUtils.equals(t.uid, userInfoEntity.uid) ? View.VISIBLE : View.GONE);
        WKApiConfig.getAvatarUrl(t.uid);
        // Loads the avatar by uid as a personal channel.
        userImage1IV.showAvatar(t.uid, WKChannelType.PERSONAL);
    }
}
