/*
 * Confirms a password reset and offers a single button that returns to the login screen.
 */
package com.chat.login.ui;

import android.content.Intent;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.login.databinding.ActResetPasswordSuccessBinding;

public class ResetPasswordSuccessActivity extends WKBaseActivity<ActResetPasswordSuccessBinding> {
    @Override
    protected ActResetPasswordSuccessBinding getViewBinding() {
        return ActResetPasswordSuccessBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {}

    @Override
    protected void initPresenter() {}

    @Override
    protected void initView() {}

    @Override
    protected void initListener() {
        wkVBinding.returnLoginBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, WKLoginActivity.class);
            // When WKLoginActivity is already in the task, CLEAR_TOP removes the screens above it,
            // and SINGLE_TOP hands the intent to that instance instead of creating a new one.
            // finish() then removes this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }
}
