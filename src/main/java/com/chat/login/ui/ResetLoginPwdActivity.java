/*
 * Sets a new password from phone, SMS code and a password typed twice. The code button asks for
 * the SMS; the sure button checks for empty fields and a matching confirmation before sending
 * resetPassword. Success opens ResetPasswordSuccessActivity and closes this screen.
 */
package com.chat.login.ui;

import android.content.Intent;
import android.text.TextUtils;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.ui.Theme;
import com.chat.login.R;
import com.chat.login.databinding.ActResetLoginPwdLayoutBinding;
import com.chat.login.service.LoginModel;

/** Sets a new login password with a code sent to the account's phone. */
public class ResetLoginPwdActivity extends WKBaseActivity<ActResetLoginPwdLayoutBinding> {

    @Override
    protected ActResetLoginPwdLayoutBinding getViewBinding() {
        return ActResetLoginPwdLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        wkVBinding.sureBtn.getBackground().setTint(Theme.colorAccount);
        wkVBinding.codeTv.setText("+" + WKLoginActivity.AREA_CODE);
        WKLoginActivity.showPassword(wkVBinding.pwdCheckBox, wkVBinding.pwdEt);
        WKLoginActivity.showPassword(wkVBinding.confirmPwdCheckBox, wkVBinding.confirmPwdEt);
    }

    @Override
    protected void initListener() {
        wkVBinding.backIv.setOnClickListener(v -> finish());
        wkVBinding.getVerCodeBtn.setOnClickListener(v -> {
            // The phone number is read from nameEt on this screen.
            String phone = WKLoginActivity.text(wkVBinding.nameEt);
            if (TextUtils.isEmpty(phone)) {
                showToast(R.string.login_input_empty);
                return;
            }
            wkVBinding.getVerCodeBtn.setEnabled(false);
            // Same "00" plus area code zone as registration; the button is off until the reply,
            // then on again either way.
            LoginModel.getInstance().resetCode("00" + WKLoginActivity.AREA_CODE, phone, (code, msg) -> {
                wkVBinding.getVerCodeBtn.setEnabled(true);
                showToast(code == 200 ? getString(R.string.sms_code_sent) : msg);
            });
        });
        wkVBinding.sureBtn.setOnClickListener(v -> reset());
    }

    private void reset() {
        String phone = WKLoginActivity.text(wkVBinding.nameEt);
        String code = WKLoginActivity.text(wkVBinding.verfiEt);
        String pwd = String.valueOf(wkVBinding.pwdEt.getText());
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code) || TextUtils.isEmpty(pwd)) {
            showToast(R.string.login_input_empty);
            return;
        }
        // The confirmation must match exactly, and is checked only after all three fields are
        // non-empty.
        if (!pwd.equals(String.valueOf(wkVBinding.confirmPwdEt.getText()))) {
            showToast(R.string.pwd_not_same);
            return;
        }
        // Off until the reply, so one tap sends one reset.
        wkVBinding.sureBtn.setEnabled(false);
        LoginModel.getInstance().resetPassword("00" + WKLoginActivity.AREA_CODE, phone, code, pwd, (resultCode, msg) -> {
            wkVBinding.sureBtn.setEnabled(true);
            if (resultCode == 200) {
                startActivity(new Intent(this, ResetPasswordSuccessActivity.class));
                finish();
            } else {
                showToast(msg);
            }
        });
    }
}
