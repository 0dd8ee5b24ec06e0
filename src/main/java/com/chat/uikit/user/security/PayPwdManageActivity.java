/*
 * Resets the pay password after an SMS check. The send-code button asks UserModel to send a code
 * and then runs a 60-second countdown before it can be used again. submit checks locally that the
 * code is non-empty, the password is exactly six digits and the confirmation matches. It then
 * verifies the code on the server and, only on 200, resets the password and closes the screen. The
 * confirm button stays disabled through the chained requests, and the timer is cancelled in
 * onDestroy.
 */
package com.chat.uikit.user.security;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.ui.Theme;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActPayPwdManagerLayoutBinding;
import com.chat.uikit.user.service.UserModel;

public class PayPwdManageActivity extends WKBaseActivity<ActPayPwdManagerLayoutBinding> {

    /**
     * Holds the latest countdown so onDestroy can cancel it. A cancelled timer no longer touches
     * the destroyed views.
     */
    private CountDownTimer smsTimer;

    @Override
    protected ActPayPwdManagerLayoutBinding getViewBinding() {
        return ActPayPwdManagerLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.pay_pwd_manage_title);
    }

    @Override
    protected void initView() {
        wkVBinding.sureBtn.getBackground().setTint(Theme.colorAccount);
    }

    @Override
    protected void initListener() {
        wkVBinding.sureBtn.setOnClickListener(v -> submit());
        wkVBinding.sendCodeBtn.setOnClickListener(v -> {
            // Stays disabled until the request fails or the countdown finishes.
            wkVBinding.sendCodeBtn.setEnabled(false);
            UserModel.getInstance().sendPayPasswordCode((code, msg) -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (code != 200) {
                    wkVBinding.sendCodeBtn.setEnabled(true);
                    showToast(msg);
                    return;
                }
                showToast(R.string.sms_code_sent);
                // Runs for 60000 ms with a tick every 1000 ms. The label shows whole seconds, so
                // 59400 ms left displays "59s".
                smsTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        wkVBinding.sendCodeBtn.setText((millisUntilFinished / 1000) + "s");
                    }

                    @Override
                    public void onFinish() {
                        wkVBinding.sendCodeBtn.setEnabled(true);
                        wkVBinding.sendCodeBtn.setText(R.string.send_sms_code);
                    }
                }.start();
            });
        });
    }

    @Override
    protected void onDestroy() {
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        super.onDestroy();
    }

    private void submit() {
        String smsCode = wkVBinding.smsCodeEt.getText().toString().trim();
        if (TextUtils.isEmpty(smsCode)) {
            showToast(R.string.sms_verification_code);
            return;
        }
        String pwd = wkVBinding.newPwdEt.getText().toString();
        String confirm = wkVBinding.confirmPwdEt.getText().toString();
        // Exactly six ASCII digits: "123456" passes, while "12345" and "12a456" fail.
        if (!pwd.matches("^[0-9]{6}$")) {
            showToast(R.string.pay_password_rule);
            return;
        }
        if (!TextUtils.equals(pwd, confirm)) {
            showToast(R.string.pay_password_mismatch);
            return;
        }
        // Disabled across both server calls. It is re-enabled when verification fails or after the
        // reset answers.
        wkVBinding.sureBtn.setEnabled(false);
        UserModel.getInstance().verifyPayPasswordCode(smsCode, (code, msg) -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (code != 200) {
                wkVBinding.sureBtn.setEnabled(true);
                showToast(msg);
                return;
            }
            // The new password is sent only after the SMS code is confirmed.
            resetPassword(pwd);
        });
    }

    private void resetPassword(String pwd) {
        UserModel.getInstance().resetPayPassword(pwd, (resetCode, resetMsg) -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Re-enabled whatever the result. On success the screen then closes.
            wkVBinding.sureBtn.setEnabled(true);
            if (resetCode != 200) {
                showToast(resetMsg);
                return;
            }
            showToast(R.string.pay_password_updated);
            finish();
        });
    }
}
