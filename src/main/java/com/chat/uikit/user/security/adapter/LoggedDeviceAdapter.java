/*
 * Fills each item_device_layout row with a logged-in device's name in nameTv and its model in
 * descTv. BaseQuickAdapter calls convert for every bound row, and the adapter keeps no state of
 * its own.
 */
package com.chat.uikit.user.security.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.uikit.R;
import com.chat.uikit.user.security.entity.LoggedDevice;

public class LoggedDeviceAdapter extends BaseQuickAdapter<LoggedDevice, BaseViewHolder> {

    public LoggedDeviceAdapter() {
        super(R.layout.item_device_layout);
    }

    @Override
    protected void convert(BaseViewHolder holder, LoggedDevice loggedDevice) {
        holder.setText(R.id.nameTv,loggedDevice.device_name);
        holder.setText(R.id.descTv,loggedDevice.device_model);
    }
}
