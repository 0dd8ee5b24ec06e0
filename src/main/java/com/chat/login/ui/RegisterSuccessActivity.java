/*
 * Shows the link number passed in the "link_number" intent extra after registration, lets the user
 * copy it, and offers two ways on: entering home through the registered login menu handlers, or
 * opening PerfectUserInfoActivity. A shared leaving flag, together with disabled action buttons,
 * blocks double taps while a departure is under way. onResume clears both, so the screen works
 * again when the user comes back.
 */
package com.chat.login.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.LoginMenu;
import com.chat.login.R;
import com.chat.login.databinding.ActRegisterSuccessBinding;

import java.util.List;

public class RegisterSuccessActivity extends WKBaseActivity<ActRegisterSuccessBinding> {
    private String linkNumber;
    /**
     * Set by whichever action starts leaving first; the other action returns early until it is
     * cleared again.
     */
    private boolean leaving;

    @Override
    protected ActRegisterSuccessBinding getViewBinding() {
        return ActRegisterSuccessBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {}

    @Override
    protected void initPresenter() {}

    @Override
    protected void initView() {
        linkNumber = getIntent().getStringExtra("link_number");
        // A null or empty extra shows a dash and leaves copy disabled, so the clipboard never
        // receives an empty value.
        wkVBinding.linkNumberTv.setText(TextUtils.isEmpty(linkNumber) ? "—" : linkNumber);
        wkVBinding.copyBtn.setEnabled(!TextUtils.isEmpty(linkNumber));
    }

    @Override
    protected void initListener() {
        wkVBinding.copyBtn.setOnClickListener(v -> {
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The clipboard service can be null, so it is checked before use.
            if (manager != null && !TextUtils.isEmpty(linkNumber)) {
                manager.setPrimaryClip(ClipData.newPlainText(getString(R.string.link_number), linkNumber));
                showToast(getString(R.string.link_number_copied));
            }
        });
        wkVBinding.enterBtn.setOnClickListener(v -> enterHome());
        wkVBinding.profileBtn.setOnClickListener(v -> {
            // This path does not finish the screen, so onResume is what re-enables the buttons
            // after the user returns.
            if (leaving) return;
            leaving = true;
            setActionsEnabled(false);
            startActivity(new Intent(this, PerfectUserInfoActivity.class));
        });
    }

    private void enterHome() {
        if (leaving) return;
        leaving = true;
        setActionsEnabled(false);
        // Every registered login menu handler is responsible for opening the home screen
        List<LoginMenu> menus = EndpointManager.getInstance().invokes("login_menus", null);
        // This becomes true once at least one handler with a click callback has run; entries
        // without one are skipped.
        boolean entered = false;
        if (menus != null) {
            for (LoginMenu menu : menus) {
                if (menu.iMenuClick != null) {
                    menu.iMenuClick.onClick();
                    entered = true;
                }
            }
        }
        // If the list is null or no entry has a callback, the lock and buttons are restored and a
        // failure toast is shown instead of finishing.
        if (entered) {
            finish();
        } else {
            leaving = false;
            setActionsEnabled(true);
            showToast(getString(R.string.register_enter_failed));
        }
    }

    private void setActionsEnabled(boolean enabled) {
        wkVBinding.enterBtn.setEnabled(enabled);
        wkVBinding.profileBtn.setEnabled(enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also clears a lock left over from the profile path, which keeps this activity
        // alive.
        leaving = false;
        setActionsEnabled(true);
    }
}
