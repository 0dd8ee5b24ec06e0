/*
 * Shows the account-deletion screen and runs the deletion flow. The user's phone number is shown
 * masked, and the user-agreement link opens a bundled HTML page in a web view. The delete button
 * works only when the agreement checkbox is ticked. It then asks for confirmation in a dialog,
 * then asks for the login password. The password and the uid go to SecurityModel.accountDestroy,
 * and a 200 reply calls exitLogin on the application.
 */
package com.chat.uikit.user.security;

import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.ui.Theme;
import com.chat.base.ui.components.NormalClickableContent;
import com.chat.base.ui.components.NormalClickableSpan;
import com.chat.base.utils.WKCommonUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.base.utils.language.WKMultiLanguageUtil;
import com.chat.uikit.R;
import com.chat.uikit.WKUIKitApplication;
import com.chat.uikit.databinding.ActAccountCancellationLayoutBinding;

/**
 * 账号注销
 */
public class AccountCancellationActivity extends WKBaseActivity<ActAccountCancellationLayoutBinding> {
    /**
     * Filled once in initView from WKConfig. showCancellationPassword later reads its uid, so
     * initView must have run before any deletion request.
     */
    UserInfoEntity userInfo;
    @Override
    protected ActAccountCancellationLayoutBinding getViewBinding() {
        return ActAccountCancellationLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.destroy_account);
    }

    @Override
    protected void initView() {
        userInfo = WKConfig.getInstance().getUserInfo();
        // 隐藏手机号
        wkVBinding.tvNum.setText(WKCommonUtils.hidePhoneNum(userInfo.phone));
        wkVBinding.userAgreementTv.setTextColor(Theme.colorAccount);
        wkVBinding.userAgreementTv.setOnClickListener(view -> {
            String languageType = WKMultiLanguageUtil.getInstance().getSwitchType();
            if(languageType.equals("cn")){
                showWebView("file:///android_asset/legal/user_agreement.html");
            }else {
                showWebView("file:///android_asset/legal/user_agreement.html");
            }
        });
        // Tapping the label next to the checkbox flips the box too, so the whole row acts as one
        // target.
        wkVBinding.myTv.setOnClickListener(view -> wkVBinding.checkbox.setChecked(!wkVBinding.checkbox.isChecked()));
        String specificationStr = (String) wkVBinding.destroyAccountSpecificationTv.getText();
        SpannableStringBuilder ssb = new SpannableStringBuilder(specificationStr);
        String userAgreementStr = getString(R.string.label_user_agreement);
        // indexOf gives -1 when the agreement label is not in the specification text. In that case
        // no span is added and the text stays plain and not clickable.
        int index = specificationStr.indexOf(userAgreementStr);
        if (index >= 0) {
            //添加点击信息
            NormalClickableSpan toLogin = new NormalClickableSpan(false, getColor(R.color.colorAccent), new NormalClickableContent(NormalClickableContent.NormalClickableTypes.Other, userAgreementStr), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String languageType = WKMultiLanguageUtil.getInstance().getSwitchType();
                    if(languageType.equals("cn")){
                        showWebView("file:///android_asset/legal/user_agreement.html");
                    }else {
                        showWebView("file:///android_asset/legal/user_agreement.html");
                    }
                }
            });
            // The span covers the label's characters only. For example, with index 12 and a
            // 4-character label, characters 12 to 15 become clickable, and EXCLUSIVE_EXCLUSIVE
            // keeps text typed at either edge outside the span.
            ssb.setSpan(toLogin, index, index + userAgreementStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so
            // the link would not respond.
            wkVBinding.destroyAccountSpecificationTv.setMovementMethod(LinkMovementMethod.getInstance());
            wkVBinding.destroyAccountSpecificationTv.setText(ssb);
        }
        wkVBinding.cancellationBtn.setOnClickListener(view -> {
            // This is the only gate on the agreement checkbox. Nothing after it checks the box
            // again.
            if(!wkVBinding.checkbox.isChecked()){
                showToast(getString(R.string.plz_check_user_agreement));
                return;
            }
            // Choosing the negative button only closes the dialog. Only the positive button goes
            // on to the password prompt.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cancellation_policy_title)
                    .setMessage(R.string.cancellation_policy_warning)
                    .setNegativeButton(R.string.cancellation_policy_back, null)
                    .setPositiveButton(R.string.cancellation_policy_continue,
                            (DialogInterface dialog, int which) -> showCancellationPassword())
                    .show();
        });
    }

    /** 输入登陆密码进行验证 **/
    private void showCancellationPassword(){
        WKDialogUtils.getInstance().showInputDialog(this, getString(R.string.hint_login_pwd), "", "", "", 100, new WKDialogUtils.IInputDialog() {
            @Override
            public void onResult(String value) {
                // The entered password is sent as typed, with the uid read at initView. Any code
                // other than 200 leaves the user on this screen and shows the server's message.
                SecurityModel.getInstance().accountDestroy(userInfo.uid, value, (code, msg) -> {
                    if (200 == code) {
                        WKUIKitApplication.getInstance().exitLogin(0);
                    } else {
                        WKToastUtils.getInstance().showToast(msg);
                    }
                });
            }
        });

    }
}
