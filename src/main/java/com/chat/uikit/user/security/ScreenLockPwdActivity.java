package com.chat.uikit.user.security;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.utils.WKCommonUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActInputLockScreenPwdLayoutBinding;
import com.chat.uikit.databinding.ActLockScreenPwdManageLayoutBinding;

/**
 * The screen-lock password: extra "type" 0 sets it (six digits, entered twice), 3 manages a set one (change or
 * turn off). It is kept, digested with the uid, in the stored user info; "user_info_refresh" tells the screens
 * that show it.
 */
public class ScreenLockPwdActivity extends WKBaseActivity<ViewBinding> {
    private String firstInput;

    private boolean isManage() {
        return getIntent().getIntExtra("type", 0) == 3;
    }

    @Override
    protected ViewBinding getViewBinding() {
        return isManage() ? ActLockScreenPwdManageLayoutBinding.inflate(getLayoutInflater())
                : ActInputLockScreenPwdLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.lock_screen_pwd_title);
    }

    @Override
    protected void initView() {
        if (isManage()) {
            ActLockScreenPwdManageLayoutBinding binding = (ActLockScreenPwdManageLayoutBinding) wkVBinding;
            binding.updateLayout.setOnClickListener(v -> {
                startActivity(new Intent(this, ScreenLockPwdActivity.class).putExtra("type", 0));
                finish();
            });
            binding.closeTv.setOnClickListener(v -> {
                savePwd("");
                finish();
            });
            return;
        }
        ActInputLockScreenPwdLayoutBinding binding = (ActInputLockScreenPwdLayoutBinding) wkVBinding;
        binding.lockScreenPwdTv.setText(R.string.lock_screen_pwd_set);
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        ((LinearLayout) binding.getRoot()).addView(input);
        input.requestFocus();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 6) onInput(s.toString(), binding, input);
            }
        });
    }

    private void onInput(String pwd, ActInputLockScreenPwdLayoutBinding binding, EditText input) {
        input.post(() -> input.setText(""));
        if (firstInput == null) {
            firstInput = pwd;
            binding.lockScreenPwdTv.setText(R.string.lock_screen_pwd_again);
            return;
        }
        if (!firstInput.equals(pwd)) {
            firstInput = null;
            binding.lockScreenPwdTv.setText(R.string.lock_screen_pwd_set);
            showToast(R.string.lock_screen_pwd_mismatch);
            return;
        }
        savePwd(WKCommonUtils.digest(pwd + WKConfig.getInstance().getUid()));
        finish();
    }

    private void savePwd(String digest) {
        UserInfoEntity userInfo = WKConfig.getInstance().getUserInfo();
        userInfo.lock_screen_pwd = digest;
        WKConfig.getInstance().saveUserInfo(userInfo);
        EndpointManager.getInstance().invoke("user_info_refresh", null);
    }
}
