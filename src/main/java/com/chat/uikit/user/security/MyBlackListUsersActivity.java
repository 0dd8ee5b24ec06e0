/*
 * Shows the signed-in user's blacklist and lets them open any listed user's details. initData
 * creates the adapter, starts the fetch through SecurityModel and sets the row click handler. A
 * tap opens UserDetailActivity for that uid with request code 1008. When that screen returns
 * RESULT_OK, onActivityResult fetches the list again so changes made there show up here.
 */
package com.chat.uikit.user.security;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActMyBlackListLayoutBinding;
import com.chat.uikit.user.UserDetailActivity;
import com.chat.uikit.user.security.adapter.BlackListUserAdapter;
import com.chat.uikit.user.security.entity.UserBlackListEntity;

public class MyBlackListUsersActivity extends WKBaseActivity<ActMyBlackListLayoutBinding> {

    /**
     * Created in initData before loadData runs, so the fetch callback always finds a non-null
     * adapter.
     */
    private BlackListUserAdapter adapter;
    @Override
    protected ActMyBlackListLayoutBinding getViewBinding() {
        return ActMyBlackListLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.black_list);
    }

    @Override
    protected void initData() {
        adapter=new BlackListUserAdapter();
        loadData();
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // The cast assumes every item in the adapter's data is a UserBlackListEntity. The
                // lambda's own adapter parameter is used, not the field.
                UserBlackListEntity userBlackListEntity= (UserBlackListEntity) adapter.getData().get(position);
                Intent intent=new Intent(MyBlackListUsersActivity.this,UserDetailActivity.class);
                intent.putExtra("uid",userBlackListEntity.uid);
                // 1008 must match the request code checked in onActivityResult, or the list is not
                // reloaded.
                startActivityForResult(intent, 1008);
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData(){
        // On code 200 the fetched list replaces the adapter data and the adapter is attached to
        // the RecyclerView again. The empty hint shows only for a null or empty list. On any other
        // code the hint is hidden and the server message is toasted, so the earlier rows stay in
        // place.
        SecurityModel.getInstance().getMineUserBlackList((code, msg, list) -> {
            if(200==code){
                adapter.setNewInstance(list);
                initAdapter(wkVBinding.recyclerView, adapter);
                wkVBinding.emptyTv.setVisibility(list==null || list.isEmpty()?View.VISIBLE:View.GONE);
            }else{
                wkVBinding.emptyTv.setVisibility(View.GONE);
                WKToastUtils.getInstance().showToast(msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result leaves the current list as it is.
        if (requestCode == 1008) {
            if(resultCode == Activity.RESULT_OK){
                loadData();
            }
        }
    }
}
