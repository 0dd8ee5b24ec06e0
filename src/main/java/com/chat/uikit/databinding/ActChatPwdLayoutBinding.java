/*
 * Connects the act_chat_pwd_layout tree, three text-entry fields and one button, to typed fields.
 * inflate builds the tree and calls bind, which looks up each view by id in order and throws on
 * the first absent one, so an instance either holds all four views or is not created.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;
import com.google.android.material.button.MaterialButton;

public final class ActChatPwdLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatEditText chatPwdEt;

    @NonNull
    public final AppCompatEditText chatPwdEtConfirm;

    @NonNull
    public final AppCompatEditText loginPwdEt;

    @NonNull
    public final MaterialButton submitBtn;

    /**
     * Private, so the four fields are set only by bind once every lookup has succeeded.
     */
    private ActChatPwdLayoutBinding(@NonNull LinearLayout rootView, @NonNull AppCompatEditText chatPwdEt,
                                    @NonNull AppCompatEditText chatPwdEtConfirm, @NonNull AppCompatEditText loginPwdEt,
                                    @NonNull MaterialButton submitBtn) {
        this.rootView = rootView;
        this.chatPwdEt = chatPwdEt;
        this.chatPwdEtConfirm = chatPwdEtConfirm;
        this.loginPwdEt = loginPwdEt;
        this.submitBtn = submitBtn;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActChatPwdLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the tree is left detached and its root receives no
        // parent-derived layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActChatPwdLayoutBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the tree itself, and attaching is done separately on the
        // next lines. Passing true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.act_chat_pwd_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActChatPwdLayoutBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so it names the failing view when the block below is left
        // early.
        int id;
        missingId:
        {
            id = R.id.chatPwdEt;
            AppCompatEditText chatPwdEt = ViewBindings.findChildViewById(rootView, id);
            if (chatPwdEt == null) {
                break missingId;
            }

            id = R.id.chatPwdEtConfirm;
            AppCompatEditText chatPwdEtConfirm = ViewBindings.findChildViewById(rootView, id);
            if (chatPwdEtConfirm == null) {
                break missingId;
            }

            id = R.id.loginPwdEt;
            AppCompatEditText loginPwdEt = ViewBindings.findChildViewById(rootView, id);
            if (loginPwdEt == null) {
                break missingId;
            }

            id = R.id.submitBtn;
            MaterialButton submitBtn = ViewBindings.findChildViewById(rootView, id);
            if (submitBtn == null) {
                break missingId;
            }

            // Reached only after all four lookups have returned views. The cast fails with
            // ClassCastException if the root is not a LinearLayout.
            return new ActChatPwdLayoutBinding((LinearLayout) rootView, chatPwdEt, chatPwdEtConfirm, loginPwdEt, submitBtn);
        }
        // Converts the id into a name like com.chat.uikit:id/submitBtn for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
