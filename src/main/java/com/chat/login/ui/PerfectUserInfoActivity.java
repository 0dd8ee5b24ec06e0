/*
 * Asks for a display name, sends it through LoginModel.updateName and, once it is stored, runs the
 * login menus and closes; an empty name is refused before any request.
 */
package com.chat.login.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.chat.base.base.WKBaseActivity;
import com.chat.login.R;
import com.chat.login.service.LoginModel;

/** Completing the profile of a signed-in user without a name: sets the name, then runs the login menus. */
public class PerfectUserInfoActivity extends WKBaseActivity<ViewBinding> {

    @Override
    protected ViewBinding getViewBinding() {
        // The layout is inflated without a parent, and the lambda wraps that root as the
        // ViewBinding the base class expects.
        View root = getLayoutInflater().inflate(R.layout.act_perfect_user_info_layout, null);
        return () -> root;
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.perfect_user_info);
    }

    @Override
    protected void initListener() {
        EditText nameEt = findViewById(R.id.nameEt);
        View sureBtn = findViewById(R.id.sureBtn);
        sureBtn.setOnClickListener(v -> {
            String name = WKLoginActivity.text(nameEt);
            if (TextUtils.isEmpty(name)) {
                showToast(R.string.perfect_name_empty);
                return;
            }
            // Disabled while the request runs so a second tap cannot send another update; it is
            // enabled again whatever the outcome.
            sureBtn.setEnabled(false);
            LoginModel.getInstance().updateName(name, (code, msg) -> {
                sureBtn.setEnabled(true);
                if (code != 200) {
                    showToast(msg);
                    return;
                }
                // Runs only after updateName has saved the name in WKConfig and the session.
                WKLoginActivity.runLoginMenus();
                finish();
            });
        });
    }
}
