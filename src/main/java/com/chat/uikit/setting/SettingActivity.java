/*
 * Builds the settings screen from three switches and two actions: the smart-net switch, the
 * teen-mode switch, account change and logout. The smart-net switch sends each change to the
 * server and writes it to the stored user info and the device preference only after a 200. On any
 * other code it flips itself back. The teen-mode switch hands the decision to TeenModeManager and
 * redraws from what the manager reports. Logout asks for confirmation first.
 */
package com.chat.uikit.setting;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.config.ZhiwangPreference;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.teemode.TeenModeManager;
import com.chat.uikit.R;
import com.chat.uikit.WKUIKitApplication;
import com.chat.uikit.databinding.ActSettingLayoutBinding;
import com.chat.uikit.user.service.UserModel;

/**
 * The settings screen: teen mode (turned on with a PIN, off only with it) and logging out.
 */
public class SettingActivity extends WKBaseActivity<ActSettingLayoutBinding> {

    /**
     * True only while a failed server update flips the switch back, so the listener ignores that
     * flip instead of sending the reverted value to the server as a new choice.
     */
    private boolean zhiwangReverting;

    @Override
    protected ActSettingLayoutBinding getViewBinding() {
        return ActSettingLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.setting);
    }

    @Override
    protected void initView() {
        // The refresh layout serves only as the page container here, so both pulling to refresh
        // and loading more are turned off.
        wkVBinding.refreshLayout.setEnableRefresh(false);
        wkVBinding.refreshLayout.setEnableLoadMore(false);
        // The switch and its status text start from the manager's current state, and showTeenMode
        // is also the callback that redraws them after a toggle request.
        showTeenMode(TeenModeManager.getInstance().isEnabled());
    }

    @Override
    protected void initListener() {
        wkVBinding.changeAccountTV.setOnClickListener(v -> startActivity(new Intent(this, ChangeAccountActivity.class)));
        // The smart-net switch: the account setting on the server, and the user's own choice on this device.
        SwitchCompat zhiwang = findViewById(R.id.zhiwangSwitch);
        UserInfoEntity user = WKConfig.getInstance().getUserInfo();
        zhiwang.setChecked(ZhiwangPreference.isEnabled(user));
        zhiwang.setOnCheckedChangeListener((button, checked) -> {
            if (zhiwangReverting) return;
            // The setting goes to the server as 1 or 0; a checked switch sends 1.
            UserModel.getInstance().updateUserSetting("zhiwang_pro_on", checked ? 1 : 0, (code, msg) -> {
            if (code != 200) {
                // Setting the flag around setChecked makes the listener, which runs again for this
                // programmatic change, return at once.
                zhiwangReverting = true;
                button.setChecked(!checked);
                zhiwangReverting = false;
                return;
            }
            // After a 200 the local copy is updated only when the stored user info and its setting
            // object exist; otherwise the server change still stands.
            if (user == null || user.setting == null) return;
            user.setting.zhiwang_pro_on = checked ? 1 : 0;
            WKConfig.getInstance().saveUserInfo(user);
            // The choice is recorded under the user's uid as one the user made, next to the server
            // setting saved just above.
            ZhiwangPreference.recordManualChoice(user.uid, checked);
            });
        });
        // The switch shows the stored state again once the request ends, whether the user went
        // through with it or not.
        wkVBinding.teenModeSwitch.setOnClickListener(v -> TeenModeManager.getInstance().requestToggle(this,
                wkVBinding.teenModeSwitch.isChecked(), this::showTeenMode));
        // Only the positive button logs out, calling exitLogin with 0; cancel just closes the
        // dialog.
        wkVBinding.loginOutTv.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.login_out_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> WKUIKitApplication.getInstance().exitLogin(0))
                .show());
    }

    private void showTeenMode(boolean enabled) {
        wkVBinding.teenModeSwitch.setChecked(enabled);
        wkVBinding.teenModeStatusTv.setText(enabled ? R.string.status_open : R.string.status_not_open);
    }
}
