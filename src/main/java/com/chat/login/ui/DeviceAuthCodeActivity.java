/*
 * Runs the device-authorization step of login: the user receives a six-digit code and types it
 * here to sign in. On open it reads `uid` from the intent, asks `LoginModel` to send a code and
 * starts a countdown. While the user types, `codeEt` text is mirrored into six digit cells.
 * Confirming sends `uid` and the code for verification, and a successful result is routed through
 * `completeLogin`. The `timer` field is shared by the request, countdown and teardown paths. The
 * resend button stays disabled from a request until that request fails or its countdown ends.
 */
package com.chat.login.ui;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.LoginMenu;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.ui.Theme;
import com.chat.base.utils.SoftKeyboardUtils;
import com.chat.login.R;
import com.chat.login.databinding.ActDeviceAuthCodeBinding;
import com.chat.login.service.LoginModel;

import java.util.List;

public class DeviceAuthCodeActivity extends WKBaseActivity<ActDeviceAuthCodeBinding> {
    /**
     * Taken from the launching intent and passed to both the code request and verification. When
     * it is empty, `requestCode` shows the expired message instead of calling the server.
     */
    private String uid;
    /**
     * The one running countdown. It is replaced on each successful request and cancelled in
     * `onDestroy` so that no tick writes to views after teardown.
     */
    private CountDownTimer timer;

    @Override
    protected ActDeviceAuthCodeBinding getViewBinding() {
        return ActDeviceAuthCodeBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.login_auth);
    }

    @Override
    protected void initPresenter() {
    }

    @Override
    protected void initView() {
        uid = getIntent().getStringExtra("uid");
        wkVBinding.sureBtn.getBackground().setTint(Theme.colorAccount);
        // Keep the content above the soft keyboard
        ViewCompat.setOnApplyWindowInsetsListener(wkVBinding.contentScroll, (view, insets) -> {
            // The keyboard height becomes the scroll view's bottom padding while the other
            // paddings are kept, and the insets are returned unconsumed.
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), imeBottom);
            return insets;
        });
        // Asks for insets now so the listener runs once at start instead of waiting for the next
        // insets change.
        ViewCompat.requestApplyInsets(wkVBinding.contentScroll);
        // Draws six empty cells before any input exists.
        renderCodeCells("");
        requestCode();
    }

    @Override
    protected void initListener() {
        wkVBinding.codeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit redraws the cells, so digits and the highlight follow the text.
                renderCodeCells(editable == null ? "" : editable.toString());
                // Confirm is enabled only at exactly six characters. With five digits the button
                // is disabled and dimmed to 0.6 alpha.
                boolean ready = editable != null && editable.length() == 6;
                wkVBinding.sureBtn.setEnabled(ready);
                wkVBinding.sureBtn.setAlpha(ready ? 1f : 0.6f);
            }
        });
        // The highlight depends on focus, so gaining or losing focus redraws the cells with the
        // current text.
        wkVBinding.codeEt.setOnFocusChangeListener((v, hasFocus) -> renderCodeCells(wkVBinding.codeEt.getText() == null ? "" : wkVBinding.codeEt.getText().toString()));
        wkVBinding.sureBtn.setOnClickListener(v -> verifyCode());
        wkVBinding.resendBtn.setOnClickListener(v -> requestCode());
    }

    private void renderCodeCells(String code) {
        TextView[] cells = new TextView[]{
                wkVBinding.codeDigit1,
                wkVBinding.codeDigit2,
                wkVBinding.codeDigit3,
                wkVBinding.codeDigit4,
                wkVBinding.codeDigit5,
                wkVBinding.codeDigit6
        };
        // Caps the count at six so extra characters are never drawn.
        int length = Math.min(code.length(), cells.length);
        // The cell for the next digit is highlighted while the input has focus
        int activeIndex = wkVBinding.codeEt.hasFocus() ? Math.min(length, cells.length - 1) : -1;
        for (int i = 0; i < cells.length; i++) {
            cells[i].setText(i < length ? String.valueOf(code.charAt(i)) : "");
            cells[i].setBackgroundResource(i == activeIndex ? R.drawable.auth_code_cell_active_bg : R.drawable.auth_code_cell_bg);
        }
    }

    private void requestCode() {
        if (TextUtils.isEmpty(uid)) {
            showRequestFailure(getString(R.string.device_auth_expired));
            return;
        }
        // Resend is blocked while the request is pending. Only `showRequestFailure` or the
        // countdown's `onFinish` turns it back on.
        wkVBinding.resendBtn.setEnabled(false);
        wkVBinding.requestStatusTv.setText(R.string.device_code_requesting);
        LoginModel.getInstance().requestDeviceAuthCode(uid, (code, msg, expiresIn) -> {
            if (code == 200) {
                // A non-positive `expiresIn` falls back to 300 s, which shows as 5:00.
                startCountdown(expiresIn > 0 ? expiresIn : 300);
            } else {
                showRequestFailure(TextUtils.isEmpty(msg) ? getString(R.string.device_code_request_failed) : msg);
            }
        });
    }

    private void startCountdown(long seconds) {
        // Cancels any earlier countdown so two timers never write to the same status text.
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so the first tick, a few ms after the start, shows the full time and
                // 61,400 ms reads as 62 s, shown as 1:02. The floor of 1 keeps a last tick from
                // showing 0:00 before onFinish.
                long left = Math.max(1, (millisUntilFinished + 999L) / 1000L);
                // Splits the seconds into minutes and seconds: 62 gives 1 and 2.
                wkVBinding.requestStatusTv.setText(getString(R.string.device_code_sent_countdown, left / 60, left % 60));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the code is reported expired and resending is allowed
                // again.
                wkVBinding.requestStatusTv.setText(R.string.device_code_expired);
                wkVBinding.resendBtn.setEnabled(true);
            }
        }.start();
    }

    private void showRequestFailure(String message) {
        wkVBinding.requestStatusTv.setText(message);
        wkVBinding.resendBtn.setEnabled(true);
    }

    private void verifyCode() {
        // Surrounding spaces are trimmed before the six-character check.
        String code = wkVBinding.codeEt.getText() == null ? "" : wkVBinding.codeEt.getText().toString().trim();
        if (code.length() != 6) {
            showToast(getString(R.string.device_code_input_hint));
            return;
        }
        // Prevents repeat submissions while verification is pending. The button comes back only on
        // failure.
        wkVBinding.sureBtn.setEnabled(false);
        loadingPopup.setTitle(getString(R.string.login_authing));
        loadingPopup.show();
        LoginModel.getInstance().verifyDeviceAuthCode(uid, code, (resultCode, msg, userInfo) -> {
            hideLoading();
            // Success needs both the 200 code and a non-null user. Anything else re-enables
            // confirm and toasts the server message or a default one.
            if (resultCode == 200 && userInfo != null) {
                completeLogin(userInfo);
            } else {
                wkVBinding.sureBtn.setEnabled(true);
                showToast(TextUtils.isEmpty(msg) ? getString(R.string.device_code_verify_failed) : msg);
            }
        });
    }

    private void completeLogin(UserInfoEntity userInfo) {
        // Hides the keyboard before leaving the screen.
        SoftKeyboardUtils.getInstance().hideInput(this, wkVBinding.codeEt);
        // A user with no name is sent to profile completion, and this screen is not finished.
        // Otherwise every registered `login_menus` entry with a click handler is run, then the
        // screen closes with `RESULT_OK`.
        if (TextUtils.isEmpty(userInfo.name)) {
            startActivity(new Intent(this, PerfectUserInfoActivity.class));
        } else {
            List<LoginMenu> menus = EndpointManager.getInstance().invokes("login_menus", null);
            if (menus != null) {
                for (LoginMenu menu : menus) {
                    if (menu.iMenuClick != null) menu.iMenuClick.onClick();
                }
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    public void hideLoading() {
        loadingPopup.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its callbacks do not touch views after destroy.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
