/*
 * Security settings screen for the signed-in account. initPresenter caches user info from
 * WKConfig, and initView reads it to set each privacy switch. Each switch sends a 0/1 value
 * through UserModel.updateUserSetting and saves user info only when the server returns 200. The
 * stealth and hide-last-seen switches lock themselves while a request is running and drop
 * responses that arrive after the uid or session generation has changed. Face login follows a
 * password dialog, server verification and local enrollment in BiometricLoginManager, and
 * refreshFaceLoginState re-derives the switch after every outcome. onResume refreshes last-seen,
 * real-name and face-login state, and the "user_info_refresh" endpoint lives from initListener
 * until onDestroy.
 */
package com.chat.uikit.user.security;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.SettingItemMenu;
import com.chat.base.entity.AccountRecordItem;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.security.BiometricLoginManager;
import com.chat.base.utils.singleclick.SingleClickUtil;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActSettingSecurityLayoutBinding;
import com.chat.uikit.user.service.DreamAccountModel;
import com.chat.uikit.user.service.UserModel;

import java.util.List;

/**
 * 我的-设置-安全设置
 */
public class MySecuritySettingActivity extends WKBaseActivity<ActSettingSecurityLayoutBinding> {
    /**
     * Cached user info. The hide-last-seen paths replace it with a fresh WKConfig copy, while the
     * other switches change it in place.
     */
    private UserInfoEntity userInfoEntity;

    @Override
    protected ActSettingSecurityLayoutBinding getViewBinding() {
        return ActSettingSecurityLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(getResources().getText(R.string.setting_security));
    }

    @Override
    protected void initPresenter() {
        // initView dereferences userInfoEntity.setting, so this field must already be set when
        // initView runs.
        userInfoEntity = WKConfig.getInstance().getUserInfo();
    }

    @Override
    protected void initView() {
        wkVBinding.refreshLayout.setEnableRefresh(false);
        wkVBinding.refreshLayout.setEnableOverScrollDrag(true);
        wkVBinding.refreshLayout.setEnableLoadMore(false);

        // Settings are stored as ints. Only 1 shows the switch as on, and any other value shows it
        // as off.
        wkVBinding.phoneSwitch.setChecked(userInfoEntity.setting.search_by_phone == 1);
        wkVBinding.idSwitch.setChecked(userInfoEntity.setting.search_by_short == 1);
        wkVBinding.stealthSwitch.setChecked(userInfoEntity.setting.stealth == 1);
        wkVBinding.hideLastSeenSwitch.setChecked(userInfoEntity.setting.hide_last_seen == 1);
        wkVBinding.disconnectedSwitch.setChecked(userInfoEntity.setting.offline_protection == 1);
        refreshFaceLoginState();
        checkScreenLock();

        // Passes the change-phone row to whatever handler is registered under this key in the
        // endpoint registry.
        EndpointManager.getInstance().invoke("change_phone_view_handle", new SettingItemMenu(this, wkVBinding.changePhoneLayout));
    }

    @Override
    protected void initListener() {
        // While registered, each invocation updates the lock-screen status text. onDestroy removes
        // it so later calls no longer reach this activity.
        EndpointManager.getInstance().setMethod("user_info_refresh", object -> {
            checkScreenLock();
            return null;
        });
        wkVBinding.phoneSwitch.setOnCheckedChangeListener((compoundButton, ischeck) -> {
            // The isPressed check ignores setChecked calls made by code, such as the revert below,
            // so a revert sends no new request.
            if (compoundButton.isPressed()) {
                // The cached entity is changed before the request. It is saved only when the
                // server returns 200; otherwise the change is reverted and the message is shown.
                userInfoEntity.setting.search_by_phone = ischeck ? 1 : 0;
                UserModel.getInstance().updateUserSetting("search_by_phone", userInfoEntity.setting.search_by_phone, (code, msg) -> {
                    if (code == 200) {
                        WKConfig.getInstance().saveUserInfo(userInfoEntity);
                    } else {
                        userInfoEntity.setting.search_by_phone = ischeck ? 0 : 1;
                        compoundButton.setChecked(!ischeck);
                        showToast(msg);
                    }
                });
            }
        });
        wkVBinding.idSwitch.setOnCheckedChangeListener((compoundButton, ischeck) -> {
            if (compoundButton.isPressed()) {
                // Same save-or-revert pattern as the phone switch, applied to search_by_short.
                userInfoEntity.setting.search_by_short = ischeck ? 1 : 0;
                UserModel.getInstance().updateUserSetting("search_by_short", userInfoEntity.setting.search_by_short, (code, msg) -> {
                    if (code == 200) {
                        WKConfig.getInstance().saveUserInfo(userInfoEntity);
                    } else {
                        userInfoEntity.setting.search_by_short = ischeck ? 0 : 1;
                        compoundButton.setChecked(!ischeck);
                        showToast(msg);
                    }
                });
            }
        });
        wkVBinding.stealthSwitch.setOnCheckedChangeListener((compoundButton, ischeck) -> {
            // isEnabled is false while a request is running, so extra taps during that time are
            // ignored.
            if (compoundButton.isPressed() && compoundButton.isEnabled()) {
                // The switch snaps back to the stored value and stays disabled until the server
                // answers. The captured uid and session identify the account that made the
                // request.
                int previousValue = userInfoEntity.setting.stealth;
                int newValue = ischeck ? 1 : 0;
                String settingUid = WKConfig.getInstance().getUid();
                long settingSession = WKConfig.getInstance().getSessionGeneration();
                compoundButton.setEnabled(false);
                compoundButton.setChecked(previousValue == 1);
                UserModel.getInstance().updateUserSetting("stealth", newValue, (code, msg) -> {
                    // If the account or session changed in the meantime, the response is dropped
                    // and the switch is only re-enabled. The old account's value is not saved.
                    if (!TextUtils.equals(settingUid, WKConfig.getInstance().getUid())
                            || settingSession != WKConfig.getInstance().getSessionGeneration()) {
                        compoundButton.setEnabled(true);
                        return;
                    }
                    if (code == 200) {
                        // The stored value and the switch change only on 200. On failure the
                        // switch already shows the old value, so only the message is shown.
                        userInfoEntity.setting.stealth = newValue;
                        WKConfig.getInstance().saveUserInfo(userInfoEntity);
                        compoundButton.setChecked(newValue == 1);
                    } else {
                        showToast(msg);
                    }
                    compoundButton.setEnabled(true);
                });
            }
        });
        wkVBinding.hideLastSeenSwitch.setOnCheckedChangeListener((compoundButton, ischeck) -> {
            if (compoundButton.isPressed() && compoundButton.isEnabled()) {
                int previousValue = userInfoEntity.setting.hide_last_seen;
                int newValue = ischeck ? 1 : 0;
                String settingUid = WKConfig.getInstance().getUid();
                long settingSession = WKConfig.getInstance().getSessionGeneration();
                compoundButton.setEnabled(false);
                compoundButton.setChecked(previousValue == 1);
                UserModel.getInstance().updateUserSetting("hide_last_seen", newValue, (code, msg) -> {
                    // Unlike stealth, nothing runs once the activity is finishing or destroyed.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (!TextUtils.equals(settingUid, WKConfig.getInstance().getUid())
                            || settingSession != WKConfig.getInstance().getSessionGeneration()) {
                        compoundButton.setEnabled(true);
                        return;
                    }
                    if (code == 200) {
                        // Starts from the latest WKConfig copy and changes only hide_last_seen.
                        // Other settings saved elsewhere are therefore not overwritten by stale
                        // values from the cached entity, which then adopts this copy.
                        UserInfoEntity currentUser = WKConfig.getInstance().getUserInfo();
                        currentUser.setting.hide_last_seen = newValue;
                        WKConfig.getInstance().saveUserInfo(currentUser);
                        userInfoEntity = currentUser;
                        compoundButton.setChecked(newValue == 1);
                    } else {
                        showToast(msg);
                    }
                    compoundButton.setEnabled(true);
                });
            }
        });
        wkVBinding.disconnectedSwitch.setOnCheckedChangeListener((compoundButton, ischeck) -> {
            if (compoundButton.isPressed()) {
                // Same save-or-revert pattern as the phone switch, applied to offline_protection.
                userInfoEntity.setting.offline_protection = ischeck ? 1 : 0;
                UserModel.getInstance().updateUserSetting("offline_protection", userInfoEntity.setting.offline_protection, (code, msg) -> {
                    if (code == 200) {
                        WKConfig.getInstance().saveUserInfo(userInfoEntity);
                    } else {
                        userInfoEntity.setting.offline_protection = ischeck ? 0 : 1;
                        compoundButton.setChecked(!ischeck);
                        showToast(msg);
                    }
                });
            }
        });

        wkVBinding.faceLoginSwitch.setOnCheckedChangeListener((buttonView, enabled) -> {
            // Only real taps count. The setChecked inside refreshFaceLoginState would otherwise
            // re-enter this listener.
            if (!buttonView.isPressed()) return;
            if (!enabled) {
                // Turning it off only clears the local credential, with no server call.
                BiometricLoginManager.clear(this);
                refreshFaceLoginState();
                showToast(R.string.face_login_disabled);
                return;
            }
            // If biometrics are unavailable, refreshFaceLoginState turns the switch back off and
            // disables it.
            if (!BiometricLoginManager.isAvailable(this)) {
                refreshFaceLoginState();
                showToast(R.string.face_login_unavailable);
                return;
            }
            // The switch stays on while the dialog is open. Every outcome of the dialog and
            // verification ends in refreshFaceLoginState, which shows the real state.
            promptPasswordForFaceLogin();
        });

        wkVBinding.loginPwdLayout.setOnClickListener(v -> startActivity(new Intent(MySecuritySettingActivity.this, LoginPwdManageActivity.class)));
        wkVBinding.chatPwdLayout.setOnClickListener(v -> startActivity(new Intent(MySecuritySettingActivity.this, ChatPwdSetActivity.class)));
        wkVBinding.payPwdLayout.setOnClickListener(v -> startActivity(new Intent(MySecuritySettingActivity.this, PayPwdManageActivity.class)));
        wkVBinding.realNameLayout.setOnClickListener(v -> startActivity(new Intent(MySecuritySettingActivity.this, RealNameVerificationActivity.class)));
        wkVBinding.lockScreenPasswordLayout.setOnClickListener(v -> {
            Intent lockIntent = new Intent(MySecuritySettingActivity.this, ScreenLockPwdActivity.class);
            // Reads user info from WKConfig rather than the cached field, so a lock password set
            // on that screen is seen on the next tap. Type 0 is sent when the password is empty
            // and 3 otherwise.
            UserInfoEntity screenUserInfo = WKConfig.getInstance().getUserInfo();
            if (TextUtils.isEmpty(screenUserInfo.lock_screen_pwd)) {
                lockIntent.putExtra("type", 0);
            } else {
                lockIntent.putExtra("type", 3);
            }
            startActivity(lockIntent);
        });
        SingleClickUtil.onSingleClick(wkVBinding.deviceLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MySecuritySettingActivity.this, LoggedDevicesManagerActivity.class));
            }
        });
        SingleClickUtil.onSingleClick(wkVBinding.blackListLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MySecuritySettingActivity.this, MyBlackListUsersActivity.class));
            }
        });
        SingleClickUtil.onSingleClick(wkVBinding.destroyAccountLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MySecuritySettingActivity.this, AccountCancellationActivity.class));
            }
        });
    }

    private void refreshLastSeenSetting() {
        // The uid and session are captured before the request so the callback can tell whether the
        // account changed meanwhile.
        String settingUid = WKConfig.getInstance().getUid();
        long settingSession = WKConfig.getInstance().getSessionGeneration();
        // A disabled switch means a toggle or an earlier refresh is still running, so no
        // overlapping fetch is started.
        if (!wkVBinding.hideLastSeenSwitch.isEnabled()) {
            return;
        }
        wkVBinding.hideLastSeenSwitch.setEnabled(false);
        UserModel.getInstance().getMySetting(setting -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (!TextUtils.equals(settingUid, WKConfig.getInstance().getUid())
                    || settingSession != WKConfig.getInstance().getSessionGeneration()) {
                wkVBinding.hideLastSeenSwitch.setEnabled(true);
                return;
            }
            // A null setting leaves the switch and the saved config unchanged, but the switch is
            // still re-enabled.
            if (setting != null) {
                UserInfoEntity currentUser = WKConfig.getInstance().getUserInfo();
                currentUser.setting.hide_last_seen = setting.hide_last_seen;
                WKConfig.getInstance().saveUserInfo(currentUser);
                userInfoEntity = currentUser;
                wkVBinding.hideLastSeenSwitch.setChecked(setting.hide_last_seen == 1);
            }
            wkVBinding.hideLastSeenSwitch.setEnabled(true);
        });
    }

    private void checkScreenLock() {
        // This local variable shadows the field and always reads the latest WKConfig copy.
        UserInfoEntity userInfoEntity = WKConfig.getInstance().getUserInfo();
        if (TextUtils.isEmpty(userInfoEntity.lock_screen_pwd)) {
            wkVBinding.tvScreenLockStatus.setText(R.string.screen_unlock);
        } else {
            wkVBinding.tvScreenLockStatus.setText(R.string.status_open);
        }
    }

    private void loadRealNameStatus() {
        UserModel.getInstance().getRealNameStatus((code, msg, status) -> {
            // The text changes only on 200 with a non-null status. Otherwise it keeps what was
            // shown before.
            if (code == 200 && status != null) {
                wkVBinding.realNameStatusTv.setText(status.status_text);
            }
        });
    }

    private void refreshFaceLoginState() {
        boolean available = BiometricLoginManager.isAvailable(this);
        // The switch shows on only if biometrics are available, a credential is stored, and it was
        // enrolled for this uid. For example, a credential enrolled by another account on the same
        // device shows off. Availability alone decides whether the switch is enabled.
        boolean bound = available
                && BiometricLoginManager.hasCredential(this)
                && TextUtils.equals(BiometricLoginManager.getEnabledUid(this), userInfoEntity.uid);
        wkVBinding.faceLoginSwitch.setChecked(bound);
        wkVBinding.faceLoginSwitch.setEnabled(available);
        wkVBinding.faceLoginStatusTv.setText(available ? R.string.face_login_local_only : R.string.face_login_unavailable);
    }

    private void promptPasswordForFaceLogin() {
        EditText pwdEt = new EditText(this);
        pwdEt.setHint(R.string.face_login_password_hint);
        pwdEt.setSingleLine(true);
        pwdEt.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // 20 dp converted to pixels. At a density of 3.0 that gives 60 px left and right and 30 px
        // top and bottom.
        int p = (int) (20 * getResources().getDisplayMetrics().density);
        pwdEt.setPadding(p, p / 2, p, p / 2);
        new AlertDialog.Builder(this)
                .setTitle(R.string.face_login_password_title)
                .setView(pwdEt)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> refreshFaceLoginState())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String pwd = pwdEt.getText().toString();
                    if (TextUtils.isEmpty(pwd)) {
                        refreshFaceLoginState();
                        showToast(R.string.face_login_password_hint);
                        return;
                    }
                    verifyAndEnrollFaceLogin(pwd);
                })
                .setOnCancelListener(dialog -> refreshFaceLoginState())
                .show();
    }

    private void verifyAndEnrollFaceLogin(String pwd) {
        // The password is checked by the server first. Nothing is enrolled unless the code is 200.
        DreamAccountModel.getInstance().verifyLoginPasswordForBiometric(pwd, (code, msg, token) -> {
            if (code != 200) {
                refreshFaceLoginState();
                showToast(msg);
                return;
            }
            // Username, zone and type come from the login-history record for this uid, or from the
            // fallback built in findCurrentAccount.
            AccountRecordItem item = findCurrentAccount();
            if (item == null || TextUtils.isEmpty(item.username)) {
                refreshFaceLoginState();
                showToast(R.string.face_login_password_hint);
                return;
            }
            // The credential holds the uid, the account fields and the password exactly as it was
            // typed, and BiometricLoginManager.enroll is given all of them.
            BiometricLoginManager.Credential credential = new BiometricLoginManager.Credential(
                    userInfoEntity.uid,
                    item.username,
                    pwd,
                    item.zone,
                    item.type);
            BiometricLoginManager.enroll(this, credential, new BiometricLoginManager.Callback() {
                @Override
                public void onSuccess(BiometricLoginManager.Credential bound) {
                    refreshFaceLoginState();
                    showToast(R.string.face_login_enabled);
                }

                @Override
                public void onError(String m) {
                    refreshFaceLoginState();
                    showToast(m);
                }
            });
        });
    }

    private AccountRecordItem findCurrentAccount() {
        // Returns the first login-history record whose uid matches. Otherwise it builds one from
        // the cached user info with an empty fourth field and type 2, or returns null when that
        // user has no username.
        List<AccountRecordItem> items = WKConfig.getInstance().getLoginHistoryAccount();
        if (items != null) {
            for (AccountRecordItem item : items) {
                if (TextUtils.equals(item.uid, userInfoEntity.uid)) return item;
            }
        }
        if (!TextUtils.isEmpty(userInfoEntity.username)) {
            return new AccountRecordItem(userInfoEntity.uid, userInfoEntity.username,
                    userInfoEntity.short_no, "", userInfoEntity.name, userInfoEntity.zone, 2);
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the refresh if the view binding does not exist yet.
        if (wkVBinding != null) {
            // Runs on every resume, so values changed on other screens, such as the real-name or
            // password screens, appear when the user returns.
            refreshLastSeenSetting();
            loadRealNameStatus();
            refreshFaceLoginState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EndpointManager.getInstance().remove("user_info_refresh");
    }

    @Override
    public void addMenuProvider(MenuProvider provider, LifecycleOwner owner, Lifecycle.State state) {}
}
