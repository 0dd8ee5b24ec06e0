package com.chat.uikit.chat.manager;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.chat.base.config.WKConfig;
import com.chat.base.utils.WKCommonUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;

/**
 * Asks for the user's chat password before a chat that needs it (ChatPasswordEntryPolicy) shows:
 * the screen stays hidden until the password's digest matches the one saved with the user; a wrong
 * password or cancel closes the screen.
 */
public final class ChatPasswordGate {
    private ChatPasswordGate() {
    }

    public static void check(Activity activity, byte channelType) {
        String saved = WKConfig.getInstance().getUserInfo().chat_pwd;
        if (!ChatPasswordEntryPolicy.requiresPassword(!TextUtils.isEmpty(saved), channelType)) return;
        View content = activity.findViewById(android.R.id.content);
        content.setVisibility(View.INVISIBLE);
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.chat_pwd_enter_title)
                .setView(input)
                .setCancelable(false)
                .setNegativeButton(com.chat.base.R.string.cancel, (d, w) -> activity.finish())
                .setPositiveButton(com.chat.base.R.string.sure, (d, w) -> {
                    String digest = WKCommonUtils.digest(input.getText().toString() + WKConfig.getInstance().getUid());
                    if (digest.equals(saved)) {
                        content.setVisibility(View.VISIBLE);
                    } else {
                        WKToastUtils.getInstance().showToast(activity.getString(R.string.chat_pwd_wrong));
                        activity.finish();
                    }
                })
                .show();
    }
}
