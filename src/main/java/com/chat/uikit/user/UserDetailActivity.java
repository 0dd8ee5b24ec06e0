/*
 * Shows one user's name and avatar and toggles whether that user is on the blacklist. The name
 * first comes from the IM channel cache and falls back to the uid. The blocked state comes from
 * scanning the whole blacklist that initData fetches, and each successful toggle flips the local
 * state and relabels the button. Both server calls show the server message as a toast on failure.
 */
package com.chat.uikit.user;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;
import com.chat.uikit.user.security.SecurityModel;
import com.chat.uikit.user.security.entity.UserBlackListEntity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;

/**
 * A user's details (extra "uid"), with the blacklist action; after a block or unblock the result is RESULT_OK.
 */
public class UserDetailActivity extends WKBaseActivity<ViewBinding> {
    private String uid;
    /**
     * Whether the shown user is blacklisted; it is false until initData finds the uid in the list,
     * and the button sends its opposite.
     */
    private boolean blocked;
    private Button blackListBtn;
    private TextView nameTv;

    @Override
    protected ViewBinding getViewBinding() {
        // No generated binding class is used: the layout is inflated directly and a lambda
        // returning its root serves as the ViewBinding, so views are looked up with findViewById.
        View root = getLayoutInflater().inflate(R.layout.act_user_detail_layout, null, false);
        return () -> root;
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.user_detail);
    }

    @Override
    protected void initView() {
        uid = getIntent().getStringExtra("uid");
        View root = wkVBinding.getRoot();
        nameTv = root.findViewById(R.id.nameTv);
        blackListBtn = root.findViewById(R.id.blackListBtn);
        ((AvatarView) root.findViewById(R.id.avatarView)).showAvatar(uid, WKChannelType.PERSONAL);
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(uid, WKChannelType.PERSONAL);
        // A missing channel or an empty channel name falls back to showing the raw uid.
        nameTv.setText(channel != null && !TextUtils.isEmpty(channel.channelName) ? channel.channelName : uid);
    }

    @Override
    protected void initListener() {
        blackListBtn.setOnClickListener(v -> {
            // The button stays disabled until the request answers, so a second tap cannot send
            // another toggle while one is pending.
            blackListBtn.setEnabled(false);
            SecurityModel.getInstance().setBlackList(uid, !blocked, (code, msg) -> {
                blackListBtn.setEnabled(true);
                if (code != 200) {
                    showToast(msg);
                    return;
                }
                setBlocked(!blocked);
                // RESULT_OK is set only after a successful change; toggling back again still
                // leaves RESULT_OK.
                setResult(Activity.RESULT_OK);
            });
        });
    }

    @Override
    protected void initData() {
        // The whole blacklist is fetched and scanned for this uid; a match also replaces the shown
        // name with the entry's name, or its username when the name is empty.
        SecurityModel.getInstance().getMineUserBlackList((code, msg, list) -> {
            if (code != 200) {
                showToast(msg);
                return;
            }
            boolean found = false;
            for (UserBlackListEntity entity : list) {
                if (TextUtils.equals(entity.uid, uid)) {
                    found = true;
                    nameTv.setText(TextUtils.isEmpty(entity.name) ? entity.username : entity.name);
                }
            }
            setBlocked(found);
            // The button is enabled only once the blocked state is known; on a failed fetch this
            // line is not reached.
            blackListBtn.setEnabled(true);
        });
    }

    private void setBlocked(boolean blocked) {
        this.blocked = blocked;
        blackListBtn.setText(blocked ? R.string.remove_from_black_list : R.string.add_to_black_list);
    }
}
