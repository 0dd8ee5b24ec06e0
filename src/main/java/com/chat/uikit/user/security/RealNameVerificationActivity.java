/*
 * Loads the account's verification status in initData and redraws the screen from it. The form's
 * submit sends name, ID number and phone and redraws from the status the server answers with. The
 * status text is always shown. Status 2 swaps the form for a line naming the verified person, and
 * any other status keeps the form.
 */
package com.chat.uikit.user.security;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActRealNameVerificationLayoutBinding;
import com.chat.uikit.user.service.UserModel;

/**
 * Real-name verification: shows the account's status from the server and, until it is verified (status 2),
 * the form that submits name and ID number.
 */
public class RealNameVerificationActivity extends WKBaseActivity<ActRealNameVerificationLayoutBinding> {

    @Override
    protected ActRealNameVerificationLayoutBinding getViewBinding() {
        return ActRealNameVerificationLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.real_name_verification);
    }

    @Override
    protected void initListener() {
        wkVBinding.submitBtn.setOnClickListener(v -> submit());
    }

    @Override
    protected void initData() {
        UserModel.getInstance().getRealNameStatus((code, msg, status) -> {
            // A 200 without a status object is treated like a failure and only shows the message.
            if (code == 200 && status != null) {
                render(status);
            } else {
                showToast(msg);
            }
        });
    }

    private void submit() {
        String name = wkVBinding.realNameEt.getText().toString().trim();
        String idNumber = wkVBinding.idNumberEt.getText().toString().trim();
        // Name and ID number are required after trimming; the phone is sent trimmed even when
        // empty.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber)) {
            showToast(R.string.real_name_required);
            return;
        }
        // The button is disabled while the submission is pending and re-enabled on either answer.
        wkVBinding.submitBtn.setEnabled(false);
        UserModel.getInstance().submitRealName(name, idNumber, wkVBinding.phoneEt.getText().toString().trim(), (code, msg, status) -> {
            wkVBinding.submitBtn.setEnabled(true);
            if (code == 200 && status != null) {
                render(status);
            } else {
                // A failed submission shows the server message under the form instead of a toast,
                // so it stays visible.
                wkVBinding.reasonTv.setText(msg);
                wkVBinding.reasonTv.setVisibility(View.VISIBLE);
            }
        });
    }

    private void render(UserModel.RealNameStatus status) {
        wkVBinding.statusTv.setText(status.status_text);
        // Only status 2 counts as verified; any other value, such as a pending or rejected one,
        // keeps the form open for a new submission.
        boolean verified = status.status == 2;
        wkVBinding.formLayout.setVisibility(verified ? View.GONE : View.VISIBLE);
        wkVBinding.identityTv.setVisibility(verified ? View.VISIBLE : View.GONE);
        if (verified) {
            wkVBinding.identityTv.setText(getString(R.string.real_name_verified_as, status.real_name));
            // A reason left from an earlier failed submission is hidden once verified; otherwise
            // its visibility is left as it was.
            wkVBinding.reasonTv.setVisibility(View.GONE);
        }
    }
}
