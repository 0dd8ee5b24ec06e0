/*
 * Shows the saved login-history accounts in a list with a footer row for adding another account,
 * and hands every account action to endpoints invoked by name. initView builds the adapter and
 * footer, initListener wires the footer, and initData fills the list and sets the row click
 * handler. footView must already exist when initListener runs, or setting its listener would
 * throw. A tap on the current user's row does nothing, a stored session leads to a session switch,
 * and otherwise a login for that account is started.
 */
package com.chat.uikit.setting;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.AccountRecordItem;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.security.AccountSessionManager;
import com.chat.uikit.R;
import com.chat.uikit.adapter.ChangeAccountItemAdapter;
import com.chat.uikit.databinding.ActChangeAccountLayoutBinding;

import java.util.ArrayList;
import java.util.List;

public class ChangeAccountActivity extends WKBaseActivity<ActChangeAccountLayoutBinding> {
    private String text;
    ChangeAccountItemAdapter adapter;
    View footView;

    @Override
    protected ActChangeAccountLayoutBinding getViewBinding() {
        return ActChangeAccountLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.change_account);
    }

    @Override
    protected void initView() {
        adapter  = new ChangeAccountItemAdapter(new ArrayList<>(), this);
        footView = getLayoutInflater().inflate(R.layout.foot_change_account_layout, null);

        // Added as an adapter footer, so the add-account row always follows the last account row
        // and scrolls with the list.
        adapter.addFooterView(footView);
        wkVBinding.recyclerRecordView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        initAdapter(wkVBinding.recyclerRecordView, adapter);
    }

    @Override
    protected void initListener() {
        footView.setOnClickListener(v -> {
            // Passes null instead of a record, which tells the same endpoint the item path uses
            // that no account is preselected.
            EndpointManager.getInstance().invoke("add_account_login", null);
        });
    }


    @Override
    protected void initData() {
        super.initData();
        List<AccountRecordItem> recordItemList = WKConfig.getInstance().getLoginHistoryAccount();
        adapter.setList(recordItemList);
        adapter.setOnItemClickListener((adapter, view, position) -> {
            // The lambda parameter shadows the adapter field, so the row is read from the adapter
            // that fired the click.
            AccountRecordItem entity = (AccountRecordItem) adapter.getData().get(position);
            if(entity != null){
                UserInfoEntity userInfoEntity = WKConfig.getInstance().getUserInfo();
                // Compared by uid, so tapping the signed-in account triggers no switch or login.
                if(TextUtils.equals(entity.uid,userInfoEntity.uid)){
                    return;
                }
                // A stored session for the uid allows switching without a new login; without one
                // the record is passed to the login flow.
                if (AccountSessionManager.hasSession(this, entity.uid)) {
                    EndpointManager.getInstance().invoke("change_account_session", entity);
                } else {
                    EndpointManager.getInstance().invoke("add_account_login", entity);
                }
            }
        });
    }



}
