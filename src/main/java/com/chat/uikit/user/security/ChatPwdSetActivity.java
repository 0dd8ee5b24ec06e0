/*
 * Sets a chat password after the user enters their login password and the new chat password twice.
 * One TextWatcher on all three fields keeps the submit button enabled only while none of them is
 * empty. On submit, the two chat-password entries must match. The confirmed value joined with the
 * uid is then digested and sent with the plain login password to SecurityModel.chatPwdSet. On a
 * 200 reply the digest is stored through WKConfig and the screen closes.
 */
package com.chat.uikit.user.security;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.net.ICommonListener;
import com.chat.base.ui.Theme;
import com.chat.base.utils.WKCommonUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActChatPwdLayoutBinding;

public class ChatPwdSetActivity extends WKBaseActivity<ActChatPwdLayoutBinding> {
    @Override
    protected ActChatPwdLayoutBinding getViewBinding() {
        return ActChatPwdLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.chat_pwd_title);
    }

    @Override
    protected void initView() {
        // Tints the button's background with the theme accent so it follows the app's color
        // scheme.
        wkVBinding.submitBtn.getBackground().setTint(Theme.colorAccount);
        // One watcher instance serves all three fields. Any edit to any field re-runs the same
        // check over all of them.
        TextWatcher textWatcher=new TextWatcher() {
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

        wkVBinding.loginPwdEt.addTextChangedListener(textWatcher);
        wkVBinding.chatPwdEt.addTextChangedListener(textWatcher);
        wkVBinding.chatPwdEtConfirm.addTextChangedListener(textWatcher);
    wkVBinding.submitBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String chatPwd=wkVBinding.chatPwdEt.getText().toString();
            String chatPwdConfirm=wkVBinding.chatPwdEtConfirm.getText().toString();
            String loginPwd=wkVBinding.loginPwdEt.getText().toString();
            // Only the confirm field is checked for emptiness here, because a mismatch with a
            // non-empty confirm already rejects an empty chatPwd. checkStatus also keeps the
            // button disabled while any field is empty.
            if (TextUtils.isEmpty(chatPwdConfirm) || !chatPwdConfirm.equals(chatPwd)) {
                WKToastUtils.getInstance().showToast(getString(com.chat.base.R.string.toast_chat_pwd_not_match));
                return;
            }
            // The uid is appended before digesting. As a result, the same chat password gives a
            // different digest for each user.
            String digested = WKCommonUtils.digest(chatPwdConfirm + WKConfig.getInstance().getUid());
         SecurityModel.getInstance().chatPwdSet(digested,loginPwd, new ICommonListener() {
            @Override
            public void onResult(int code, String msg) {
                if(200==code){
                    // The local copy is updated only after the server accepts the value. A failed
                    // request leaves the stored chat password as it was.
                    WKConfig.getInstance().updateUserChatPwd(digested);
                    finish();
                }else {
                    WKToastUtils.getInstance().showToast(msg);
                }
            }
        });



        }
    });


    }

    /**
     * checkStatus runs only from afterTextChanged. Until the first edit, the button keeps the
     * enabled state and alpha that the layout gives it.
     */
    private void checkStatus(){
        String loginPwd=wkVBinding.loginPwdEt.getText().toString();
        String chatPwd=wkVBinding.chatPwdEt.getText().toString();
        String chatPwdConfirm=wkVBinding.chatPwdEtConfirm.getText().toString();
        if (TextUtils.isEmpty(loginPwd)||TextUtils.isEmpty(chatPwd) || TextUtils.isEmpty(chatPwdConfirm)) {
            wkVBinding.submitBtn.setAlpha(0.2f);
            wkVBinding.submitBtn.setEnabled(false);
        } else {
            wkVBinding.submitBtn.setAlpha(1.0f);
            wkVBinding.submitBtn.setEnabled(true);
        }
    }
}
