/*
 * Signs a user in with an account and password typed into one of two tabs (tab 0 phone, tab 1
 * username) or with a stored biometric credential. Both paths meet in login, which calls
 * LoginModel and then takes one of three branches: a toast on failure, a device-check choice when
 * the result asks for one, or completeLogin. completeLogin either opens the profile screen or runs
 * every "login_menus" entry, and always finishes the activity. The device check screens run
 * through the deviceCheck launcher, so their RESULT_OK also closes this screen.
 */
package com.chat.login.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.LoginMenu;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.security.BiometricLoginManager;
import com.chat.base.ui.Theme;
import com.chat.base.utils.SoftKeyboardUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.login.R;
import com.chat.login.databinding.ActLoginLayoutBinding;
import com.chat.login.service.LoginModel;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

/**
 * Sign-in by phone or username and password (or the biometric credential, where one is enrolled).
 * A device the account has not used is confirmed first, by a code or a QR on a signed-in device.
 * The extra "username" fills the account in (adding or switching to a saved account).
 */
public class WKLoginActivity extends WKBaseActivity<ActLoginLayoutBinding> {
    /**
     * Used twice: shown as "+86" in the code field and sent as the zone "0086" with both tabs'
     * logins.
     */
    static final String AREA_CODE = "86";
    /**
     * Must be registered in initView, before the activity reaches STARTED, because the AndroidX
     * result API rejects a later registration.
     */
    private ActivityResultLauncher<Intent> deviceCheck;

    @Override
    protected ActLoginLayoutBinding getViewBinding() {
        return ActLoginLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        // A device check that ends signed in (RESULT_OK) has already run the login menus.
        deviceCheck = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) finish();
        });
        // The login button's background takes the theme's account colour.
        wkVBinding.loginBtn.getBackground().setTint(Theme.colorAccount);
        wkVBinding.tabLayout.addTab(wkVBinding.tabLayout.newTab().setText(R.string.login_tab_phone));
        wkVBinding.tabLayout.addTab(wkVBinding.tabLayout.newTab().setText(R.string.login_tab_username));
        // Phone sign-in is by password; a code sign-in has no screen here.
        wkVBinding.phoneCodeFields.setVisibility(View.GONE);
        wkVBinding.phonePasswordFields.setVisibility(View.VISIBLE);
        wkVBinding.codeLoginTv.setVisibility(View.GONE);
        wkVBinding.codeTv.setText("+" + AREA_CODE);
        // The biometric button shows only when both checks pass: a credential is stored and the
        // device can authenticate.
        wkVBinding.faceLoginBtn.setVisibility(BiometricLoginManager.hasCredential(this)
                && BiometricLoginManager.isAvailable(this) ? View.VISIBLE : View.GONE);
        // A non-empty "username" extra switches to the username tab and fills it; null or ""
        // leaves the phone tab selected.
        String username = getIntent().getStringExtra("username");
        if (!TextUtils.isEmpty(username)) {
            wkVBinding.tabLayout.selectTab(wkVBinding.tabLayout.getTabAt(1));
            wkVBinding.usernameEt.setText(username);
        }
        // Called directly so the panels match the selected tab (1 after a username extra, else 0)
        // whether or not the selection listener has been attached yet.
        showTab(wkVBinding.tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void initListener() {
        // Only a new selection swaps the panels; reselecting the current tab changes nothing.
        wkVBinding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Each password field is paired with its own show/hide box.
        showPassword(wkVBinding.checkBox, wkVBinding.pwdEt);
        showPassword(wkVBinding.userNamePwdCheckBox, wkVBinding.userPwdEt);
        wkVBinding.loginBtn.setOnClickListener(v -> {
            // Tab 0 is phone; any other position reads the username fields.
            boolean byPhone = wkVBinding.tabLayout.getSelectedTabPosition() == 0;
            String account = text(byPhone ? wkVBinding.phoneEt : wkVBinding.usernameEt);
            EditText pwd = byPhone ? wkVBinding.pwdEt : wkVBinding.userPwdEt;
            // The password is not trimmed, so spaces in it are kept, while text() trims the
            // account.
            String password = pwd.getText() == null ? "" : pwd.getText().toString();
            // Empty fields are reported before the agreement box, so a user who has done neither
            // sees only this toast first.
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                showToast(R.string.login_input_empty);
                return;
            }
            // Unlike the password toggles, this box gates the login itself; unchecked it shows
            // login_agree_first and nothing is sent.
            if (!wkVBinding.checkbox.isChecked()) {
                showToast(R.string.login_agree_first);
                return;
            }
            // Both tabs send the same zone, e.g. "0086", even for a username login.
            login(account, password, "00" + AREA_CODE);
        });
        // A successful biometric check passes the stored username, password and zone straight to
        // login, without the empty-field and agreement checks the button performs.
        wkVBinding.faceLoginBtn.setOnClickListener(v -> BiometricLoginManager.authenticateForLogin(this, new BiometricLoginManager.Callback() {
            @Override
            public void onSuccess(BiometricLoginManager.Credential credential) {
                login(credential.username, credential.password, credential.zone);
            }

            @Override
            public void onError(String message) {
                showToast(message);
            }
        }));
        wkVBinding.registerTv.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        wkVBinding.forgetPwdTv.setOnClickListener(v -> startActivity(new Intent(this, ResetLoginPwdActivity.class)));
        // Both legal pages are bundled assets opened in the app's web view.
        wkVBinding.privacyPolicyTv.setOnClickListener(v -> showWebView("file:///android_asset/legal/privacy_policy.html"));
        wkVBinding.userAgreementTv.setOnClickListener(v -> showWebView("file:///android_asset/legal/user_agreement.html"));
    }

    /**
     * Exactly one panel is visible: the phone panel for position 0, the username panel for any
     * other.
     */
    private void showTab(int position) {
        wkVBinding.llyLoginPhonePwd.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        wkVBinding.llyLoginUserNamePwd.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
    }

    private void login(String account, String password, String zone) {
        // The keyboard is hidden and the button disabled so a second tap cannot start another
        // request; every callback branch enables it again.
        SoftKeyboardUtils.getInstance().hideInput(this, wkVBinding.loginBtn);
        wkVBinding.loginBtn.setEnabled(false);
        showLoading(getString(R.string.login_loading));
        LoginModel.getInstance().login(account, password, zone, (code, msg, result) -> {
            dismissLoading();
            wkVBinding.loginBtn.setEnabled(true);
            // A non-200 code or a null result shows the server's message, or login_failed when the
            // message is empty.
            if (code != 200 || result == null) {
                showToast(TextUtils.isEmpty(msg) ? getString(R.string.login_failed) : msg);
            } else if (result.device_auth == 1) {
                chooseDeviceCheck(result.uid);
            } else {
                completeLogin(this, result);
            }
        });
    }

    private void chooseDeviceCheck(String uid) {
        // Each item launches its screen with the uid through deviceCheck, so whichever check ends
        // with RESULT_OK also finishes this screen.
        List<BottomSheetItem> items = Arrays.asList(
                new BottomSheetItem(getString(R.string.device_check_by_code), 0,
                        () -> deviceCheck.launch(new Intent(this, DeviceAuthCodeActivity.class).putExtra("uid", uid))),
                new BottomSheetItem(getString(R.string.device_check_by_qr), 0,
                        () -> deviceCheck.launch(new Intent(this, DeviceQrLoginActivity.class).putExtra("uid", uid))));
        WKDialogUtils.getInstance().showBottomSheet(this, getString(R.string.device_check_title), false, true, items);
    }

    /** As the device screens end a login: a user without a name completes the profile, else the login menus run. */
    static void completeLogin(WKBaseActivity<?> activity, UserInfoEntity user) {
        // A null or empty name opens PerfectUserInfoActivity and skips the login menus; a named
        // user runs the menus instead.
        if (TextUtils.isEmpty(user.name)) {
            activity.startActivity(new Intent(activity, PerfectUserInfoActivity.class));
        } else {
            runLoginMenus();
        }
        // Finished in both branches, so the login screen never stays under what was opened.
        activity.finish();
    }

    /** Every registered login menu opens what follows a login (the tabs). */
    static void runLoginMenus() {
        // In this program the uikit module registers one entry here, which opens TabActivity with
        // NEW_TASK and CLEAR_TASK.
        List<LoginMenu> menus = EndpointManager.getInstance().invokes("login_menus", null);
        for (LoginMenu menu : menus) {
            // Entries without a click handler are skipped.
            if (menu.iMenuClick != null) menu.iMenuClick.onClick();
        }
    }

    /** The field hides its text until the box is checked. */
    static void showPassword(CheckBox checkBox, EditText editText) {
        // The field starts masked whatever the box's state, until the box changes.
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        checkBox.setOnCheckedChangeListener((b, checked) -> {
            // HideReturnsTransformationMethod shows the text as typed.
            editText.setTransformationMethod(checked ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            // Keeps the caret at the end of the text after the transformation changes.
            editText.setSelection(editText.length());
        });
    }

    static String text(EditText editText) {
        // Null text becomes ""; otherwise surrounding whitespace is trimmed, e.g. " bob " gives
        // "bob".
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }
}
