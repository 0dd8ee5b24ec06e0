/*
 * Displays a device code with the name and model of the device it belongs to, and counts down to
 * an absolute expiry time. All values come from intent extras through `renderIntent`. That method
 * runs both at creation and from `onNewIntent`, so a new intent redraws the same screen and
 * restarts the countdown. Done only closes the screen.
 */
package com.chat.login.ui;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.ui.Theme;
import com.chat.login.R;
import com.chat.login.databinding.ActDeviceAuthCodeDisplayBinding;

public class DeviceAuthCodeDisplayActivity extends WKBaseActivity<ActDeviceAuthCodeDisplayBinding> {
    private CountDownTimer timer;

    @Override
    protected ActDeviceAuthCodeDisplayBinding getViewBinding() {
        return ActDeviceAuthCodeDisplayBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.device_code_display_nav);
    }

    @Override
    protected void initPresenter() {
    }

    @Override
    protected void initView() {
        wkVBinding.doneBtn.getBackground().setTint(Theme.colorAccount);
        renderIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later `getIntent` calls see the newest extras.
        setIntent(intent);
        renderIntent(intent);
    }

    private void renderIntent(Intent intent) {
        String code = intent.getStringExtra("code");
        String deviceName = intent.getStringExtra("device_name");
        String deviceModel = intent.getStringExtra("device_model");
        // A missing extra gives 0, which `startCountdown` treats as already expired.
        long expiresAt = intent.getLongExtra("expires_at", 0);
        // A missing code is drawn as six dashes.
        wkVBinding.codeTv.setText(TextUtils.isEmpty(code) ? "------" : code);
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = getString(R.string.device_confirm_unknown_device);
        }
        wkVBinding.deviceNameTv.setText(deviceName);
        // The model is hidden when missing or equal to the name, so the same text is not shown
        // twice. The comparison uses the name after the unknown-device fallback.
        if (TextUtils.isEmpty(deviceModel) || deviceModel.equals(deviceName)) {
            wkVBinding.deviceModelTv.setVisibility(View.GONE);
        } else {
            wkVBinding.deviceModelTv.setText(deviceModel);
            wkVBinding.deviceModelTv.setVisibility(View.VISIBLE);
        }
        startCountdown(expiresAt);
    }

    @Override
    protected void initListener() {
        wkVBinding.doneBtn.setOnClickListener(v -> finish());
    }

    // expiresAt is a timestamp in seconds
    private void startCountdown(long expiresAt) {
        // Cancels the previous intent's countdown first, including the case where the new expiry
        // returns early without starting a timer.
        if (timer != null) timer.cancel();
        // Example: an expiry 90 s from now gives 90,000 ms, and the first tick shows 1:30. An
        // expiry in the past, or 0, clamps to 0 and shows the expired text with no timer.
        long millis = Math.max(0, expiresAt * 1000L - System.currentTimeMillis());
        if (millis <= 0) {
            wkVBinding.countdownTv.setText(R.string.device_code_expired);
            return;
        }
        timer = new CountDownTimer(millis, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up with a floor of 1, so a tick at 89,400 ms reads 90 s and the display
                // never shows 0:00 before `onFinish`.
                long left = Math.max(1, (millisUntilFinished + 999L) / 1000L);
                wkVBinding.countdownTv.setText(getString(R.string.device_code_display_countdown, left / 60, left % 60));
            }

            @Override
            public void onFinish() {
                wkVBinding.countdownTv.setText(R.string.device_code_expired);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so it does not update views after destroy.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
