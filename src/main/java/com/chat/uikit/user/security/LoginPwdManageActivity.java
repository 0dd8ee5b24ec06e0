/*
 * Changes or first sets the login password, depending on a status loaded from the server. When a
 * password already exists, the form asks for the current password. When none exists, it asks for
 * an SMS code instead, with a send button that counts down 60 seconds before it can be pressed
 * again. Every field edit re-runs checkStatus, which enables submit only after the status has
 * loaded and the fields for the current mode are filled. On submit, the new password is checked
 * locally. It is then sent through updateLoginPassword or setLoginPasswordBySms, and success swaps
 * the form for a success layout.
 */
package com.chat.uikit.user.security;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.security.BiometricLoginManager;
import com.chat.base.ui.Theme;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActLoginPwdManagerLayoutBinding;
import com.chat.uikit.user.service.UserModel;

public class LoginPwdManageActivity extends WKBaseActivity<ActLoginPwdManagerLayoutBinding> {
    /**
     * Starts true, so the form begins in current-password mode. loadPasswordStatus replaces it
     * with the server's has_password.
     */
    private boolean hasPassword = true;
    /**
     * Stays false if the status request fails. checkStatus then never enables submit.
     */
    private boolean statusLoaded;
    /**
     * Holds the running resend countdown so a new send or onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected ActLoginPwdManagerLayoutBinding getViewBinding() {
        return ActLoginPwdManagerLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.login_pwd_manage_title);
    }

    @Override
    protected void initView() {
        // Starts disabled, because statusLoaded is false until the status reply arrives.
        wkVBinding.sureBtn.setEnabled(false);
        wkVBinding.sureBtn.setAlpha(0.35f);
        wkVBinding.sureBtn.getBackground().setTint(Theme.colorAccount);
        wkVBinding.successBtn.getBackground().setTint(Theme.colorAccount);
        wkVBinding.sendSmsBtn.getBackground().setTint(Theme.colorAccount);
        loadPasswordStatus();
    }

    @Override
    protected void initListener() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkStatus();
            }
        };
        wkVBinding.currentPwdEt.addTextChangedListener(textWatcher);
        wkVBinding.newPwdEt.addTextChangedListener(textWatcher);
        wkVBinding.confirmPwdEt.addTextChangedListener(textWatcher);
        wkVBinding.smsCodeEt.addTextChangedListener(textWatcher);
        wkVBinding.sureBtn.setOnClickListener(v -> submit());
        wkVBinding.sendSmsBtn.setOnClickListener(v -> sendSmsCode());
        wkVBinding.successBtn.setOnClickListener(v -> finish());
    }

    private void checkStatus() {
        // Only one of the current-password and SMS-code fields counts, chosen by the mode. For
        // example, with hasPassword false, an empty currentPwdEt does not block submit, but an
        // empty smsCodeEt does.
        boolean hasCurrentOrCode = hasPassword
                ? !TextUtils.isEmpty(wkVBinding.currentPwdEt.getText())
                : !TextUtils.isEmpty(wkVBinding.smsCodeEt.getText());
        boolean enabled = statusLoaded && hasCurrentOrCode
                && !TextUtils.isEmpty(wkVBinding.newPwdEt.getText())
                && !TextUtils.isEmpty(wkVBinding.confirmPwdEt.getText());
        wkVBinding.sureBtn.setAlpha(enabled ? 1.0f : 0.35f);
        wkVBinding.sureBtn.setEnabled(enabled);
    }

    private void submit() {
        String currentPwd = wkVBinding.currentPwdEt.getText().toString();
        String newPwd = wkVBinding.newPwdEt.getText().toString();
        String confirmPwd = wkVBinding.confirmPwdEt.getText().toString();
        // The allowed length is 8 to 20 characters inclusive. A 7-character password is rejected,
        // and a 20-character one passes.
        if (newPwd.length() < 8 || newPwd.length() > 20) {
            showToast(R.string.login_password_rule);
            return;
        }
        // Only in current-password mode. In SMS mode the current-password field is hidden, so it
        // is not compared.
        if (hasPassword && TextUtils.equals(currentPwd, newPwd)) {
            showToast(R.string.new_password_must_differ);
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast(R.string.new_password_mismatch);
            return;
        }
        // Disabled to block a second submit while the request runs. handleSubmitResult re-enables
        // it only on failure.
        wkVBinding.sureBtn.setEnabled(false);
        if (hasPassword) {
            UserModel.getInstance().updateLoginPassword(currentPwd, newPwd, (code, msg) -> handleSubmitResult(code, msg));
        } else {
            UserModel.getInstance().setLoginPasswordBySms(wkVBinding.smsCodeEt.getText().toString(), newPwd,
                    (code, msg) -> handleSubmitResult(code, msg));
        }
    }

    private void handleSubmitResult(int code, String msg) {
        if (code != 200) {
            wkVBinding.sureBtn.setEnabled(true);
            showToast(msg);
            return;
        }
        // On success the button stays disabled. BiometricLoginManager.clear runs, all four fields
        // are emptied, and the success layout replaces the form, whose button finishes the
        // activity.
        BiometricLoginManager.clear(this);
        wkVBinding.currentPwdEt.setText("");
        wkVBinding.newPwdEt.setText("");
        wkVBinding.confirmPwdEt.setText("");
        wkVBinding.smsCodeEt.setText("");
        wkVBinding.formLayout.setVisibility(View.GONE);
        wkVBinding.successLayout.setVisibility(View.VISIBLE);
    }

    private void loadPasswordStatus() {
        UserModel.getInstance().getLoginPasswordStatus((code, msg, data) -> {
            // A failed or empty reply leaves the default mode and statusLoaded false, so the user
            // can read the form but not submit it.
            if (code != 200 || data == null) {
                showToast(msg);
                return;
            }
            statusLoaded = true;
            hasPassword = data.has_password;
            wkVBinding.currentPwdLayout.setVisibility(hasPassword ? View.VISIBLE : View.GONE);
            wkVBinding.smsLayout.setVisibility(hasPassword ? View.GONE : View.VISIBLE);
            if (!hasPassword) {
                // A null or empty masked_phone is turned into an empty string before it is put
                // into the SMS description.
                String phone = TextUtils.isEmpty(data.masked_phone) ? "" : data.masked_phone;
                wkVBinding.smsPhoneTv.setText(getString(R.string.set_password_sms_desc, phone));
            }
            // Re-checks the button now that statusLoaded and the mode have changed, because text
            // typed before the reply did not count.
            checkStatus();
        });
    }

    private void sendSmsCode() {
        // Disabled until the reply. It is enabled again on failure or when the countdown finishes.
        wkVBinding.sendSmsBtn.setEnabled(false);
        UserModel.getInstance().sendSetLoginPasswordCode((code, msg) -> {
            if (code != 200) {
                wkVBinding.sendSmsBtn.setEnabled(true);
                showToast(msg);
                return;
            }
            showToast(R.string.sms_code_sent);
            startCountdown();
        });
    }

    private void startCountdown() {
        // Cancels any earlier countdown first, so two timers never write to the button label at
        // once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Runs for 60 seconds and ticks every second. The label shows whole seconds, so 59,500 ms
        // left displays 59.
        countDownTimer = new CountDownTimer(60_000L, 1_000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                wkVBinding.sendSmsBtn.setText(getString(R.string.resend_sms_seconds, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                wkVBinding.sendSmsBtn.setEnabled(true);
                wkVBinding.sendSmsBtn.setText(R.string.send_sms_code);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its onTick and onFinish do not touch the views after the activity
        // is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
