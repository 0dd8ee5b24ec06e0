/*
 * Manages the device lock and the list of devices that have logged in. The lock switch starts from
 * the stored user setting. A user toggle sends device_lock through UserModel.updateUserSetting,
 * saves the setting on success, and reverts both the field and the switch on failure. The device
 * list is fetched once from SecurityModel and bound to the adapter. Tapping a row asks for
 * confirmation, then deletes that device on the server and removes its row.
 */
package com.chat.uikit.user.security;

import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.net.ICommonListener;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActDeviceManageLayoutBinding;
import com.chat.uikit.user.security.adapter.LoggedDeviceAdapter;
import com.chat.uikit.user.security.entity.LoggedDevice;
import com.chat.uikit.user.service.UserModel;

import java.util.List;

/**
 * 已登录设备管理
 */
public class LoggedDevicesManagerActivity extends WKBaseActivity<ActDeviceManageLayoutBinding> {
    /**
     * Created in initView before the device request, so the item click listener can be attached
     * whether or not the list arrives.
     */
    private LoggedDeviceAdapter adapter;
    private UserInfoEntity userInfoEntity;
    @Override
    protected ActDeviceManageLayoutBinding getViewBinding() {
        return ActDeviceManageLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.logged_device);
    }

    @Override
    protected void initPresenter() {
        // initView reads this field, so it must be set before initView runs.
        userInfoEntity = WKConfig.getInstance().getUserInfo();
    }

    @Override
    protected void initView() {
        // 设备锁开启时显示设备列表
        wkVBinding.deviceSwitchView.setChecked(userInfoEntity != null && userInfoEntity.setting.device_lock == 1);
        // At startup, "off" uses INVISIBLE, which keeps the layout's space. Turning the lock off
        // later uses GONE instead, which collapses that space.
        if(userInfoEntity != null && userInfoEntity.setting.device_lock == 1){
            wkVBinding.deviceLayout.setVisibility(View.VISIBLE);
        }else {
            wkVBinding.deviceLayout.setVisibility(View.INVISIBLE);
        }
        // 只处理用户手动切换的状态
        wkVBinding.deviceSwitchView.setOnCheckedChangeListener((switchView, state) -> {
            // setChecked calls made in code, such as the rollback below, pass through without a
            // new request as long as the view is not pressed at that moment.
            if(switchView.isPressed()){
                // The in-memory setting changes before the request. It is persisted with
                // saveUserInfo only on code 200, and put back on failure.
                userInfoEntity.setting.device_lock = state ? 1 : 0;
                UserModel.getInstance().updateUserSetting("device_lock", userInfoEntity.setting.device_lock, (code, msg) -> {
                    if (code == 200) {
                        WKConfig.getInstance().saveUserInfo(userInfoEntity);
                        if(userInfoEntity.setting.device_lock == 1){
                            wkVBinding.deviceLayout.setVisibility(View.VISIBLE);
                        }else {
                            wkVBinding.deviceLayout.setVisibility(View.GONE);
                        }
                    }else {
                        // The request failed: the setting and the switch go back.
                        userInfoEntity.setting.device_lock = state ? 0 : 1;
                        wkVBinding.deviceSwitchView.setChecked(!state);
                        showToast(msg);
                    }
                });
            }
        });

        adapter = new LoggedDeviceAdapter();
        // A null list only logs. The adapter is then never attached to the RecyclerView, so the
        // list stays empty.
        SecurityModel.getInstance().getDevices(new SecurityModel.IGetDevices() {
            @Override
            public void onResult(int code, String msg, List<LoggedDevice> date) {
                if (null != date) {
                    adapter.setNewInstance(date);
                    initAdapter(wkVBinding.recyclerView, adapter);
                } else {
                    WKLogUtils.d("devlog ---- devices list  为空!");
                }
            }
        });
        // 删除设备
        adapter.setOnItemClickListener((adapter, view, position) -> {
            LoggedDevice loggedDevice = (LoggedDevice) adapter.getData().get(position);
            // The title is the device name, and the message includes its last-login value. The
            // deletion request runs only when the dialog callback reports index 1.
            WKDialogUtils.getInstance().showDialog(this, loggedDevice.device_name,
                    getString(R.string.del_device_desc, loggedDevice.last_login),
                    true, "", getString(R.string.del_device), 0, R.color.reminderColor, index -> {
                        if (index == 1) {
                            SecurityModel.getInstance().loggedDeviceDel(loggedDevice.device_id, new ICommonListener() {
                                @Override
                                public void onResult(int code, String msg) {
                                    if (200 == code) {
                                        // The row is found again by object rather than by the
                                        // tapped position. The list may have changed while the
                                        // request was in flight, and a missing row is skipped.
                                        int current = adapter.getData().indexOf(loggedDevice);
                                        if (current >= 0) {
                                            adapter.removeAt(current);
                                        }
                                    } else {
                                        WKToastUtils.getInstance().showToast(msg);
                                    }
                                }
                            });
                        }
                    }
            );
        });
    }
}
