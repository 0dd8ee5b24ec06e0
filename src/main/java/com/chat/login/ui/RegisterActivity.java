/*
 * Keeps the register button enabled and dimmed in step with the form: each edit of the four fields
 * and each tap on the consent box calls refresh(), which asks canSubmit(). The code button
 * requests an SMS, and register() sends the form through LoginModel.register with the fixed area
 * code. The busy flag is part of the check, so the button stays off while a request is out. On
 * success the account's short_no goes to RegisterSuccessActivity as link_number.
 */
package com.chat.login.ui;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.ui.Theme;
import com.chat.login.R;
import com.chat.login.databinding.ActRegisterLayoutBinding;
import com.chat.login.service.LoginModel;

/**
 * Registration by phone, SMS code, password and invite code; the button works only while
 * RegistrationInputPolicy allows it. A new account is signed in and shown its link number.
 */
public class RegisterActivity extends WKBaseActivity<ActRegisterLayoutBinding> {
    /**
     * True from sending the form until its reply arrives.
     */
    private boolean busy;

    @Override
    protected ActRegisterLayoutBinding getViewBinding() {
        return ActRegisterLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        wkVBinding.registerBtn.getBackground().setTint(Theme.colorAccount);
        // The username row is hidden, so an account is made by phone only.
        wkVBinding.registerUsernameLay.setVisibility(View.GONE);
        wkVBinding.codeTv.setText("+" + WKLoginActivity.AREA_CODE);
        WKLoginActivity.showPassword(wkVBinding.checkBox, wkVBinding.pwdEt);
        // Run once at start so the button matches the empty form before any edit.
        refresh();
    }

    @Override
    protected void initListener() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh();
            }
        };
        // One watcher serves all four fields, since the policy reads each of them.
        for (EditText et : new EditText[]{wkVBinding.phoneEt, wkVBinding.verfiEt, wkVBinding.pwdEt, wkVBinding.inviteCodeEt}) {
            et.addTextChangedListener(watcher);
        }
        wkVBinding.authCheckBox.setOnClickListener(v -> {
            wkVBinding.authCheckBox.setChecked(!wkVBinding.authCheckBox.isChecked());
            refresh();
        });
        wkVBinding.getVCodeBtn.setOnClickListener(v -> {
            String phone = WKLoginActivity.text(wkVBinding.phoneEt);
            if (TextUtils.isEmpty(phone)) {
                showToast(R.string.login_input_empty);
                return;
            }
            wkVBinding.getVCodeBtn.setEnabled(false);
            // The zone is "00" followed by the area code, e.g. "0086" for an area code of 86; the
            // button stays off until the reply.
            LoginModel.getInstance().registerCode("00" + WKLoginActivity.AREA_CODE, phone, (code, msg) -> {
                wkVBinding.getVCodeBtn.setEnabled(true);
                showToast(code == 200 ? getString(R.string.sms_code_sent) : msg);
            });
        });
        wkVBinding.registerBtn.setOnClickListener(v -> register());
        wkVBinding.registerBackIv.setOnClickListener(v -> finish());
        wkVBinding.loginTv.setOnClickListener(v -> finish());
        wkVBinding.privacyPolicyTv.setOnClickListener(v -> showWebView("file:///android_asset/legal/privacy_policy.html"));
        wkVBinding.userAgreementTv.setOnClickListener(v -> showWebView("file:///android_asset/legal/user_agreement.html"));
    }

    private boolean canSubmit() {
        // Both refresh() and register() use this one check, so the button state and the submit
        // rule cannot differ.
        return RegistrationInputPolicy.canSubmit(WKLoginActivity.AREA_CODE, WKLoginActivity.text(wkVBinding.phoneEt),
                WKLoginActivity.text(wkVBinding.verfiEt), password(), WKLoginActivity.text(wkVBinding.inviteCodeEt),
                wkVBinding.authCheckBox.isChecked(), busy);
    }

    private void refresh() {
        boolean ready = canSubmit();
        wkVBinding.registerBtn.setEnabled(ready);
        // A disabled button is dimmed to 60% opacity.
        wkVBinding.registerBtn.setAlpha(ready ? 1f : 0.6f);
    }

    private String password() {
        // The password is taken as typed, with null text read as empty.
        return wkVBinding.pwdEt.getText() == null ? "" : wkVBinding.pwdEt.getText().toString();
    }

    private void register() {
        // Checked again here, so a click cannot submit input the policy rejects or a second
        // request while one is out.
        if (!canSubmit()) return;
        // busy is set and the button refreshed before the request, so it turns off at once.
        busy = true;
        refresh();
        showLoading(getString(R.string.register_loading));
        LoginModel.getInstance().register("00" + WKLoginActivity.AREA_CODE, WKLoginActivity.text(wkVBinding.phoneEt),
                WKLoginActivity.text(wkVBinding.verfiEt), password(), WKLoginActivity.text(wkVBinding.inviteCodeEt),
                (code, msg, user) -> {
                    dismissLoading();
                    // Cleared on every reply, success or failure, so the form can be sent again.
                    busy = false;
                    refresh();
                    // LoginModel has already stored the session when the reply had a token; a
                    // success with a null user falls to the toast.
                    if (code == 200 && user != null) {
                        startActivity(new Intent(this, RegisterSuccessActivity.class).putExtra("link_number", user.short_no));
                        finish();
                    } else {
                        showToast(msg);
                    }
                });
    }
}
