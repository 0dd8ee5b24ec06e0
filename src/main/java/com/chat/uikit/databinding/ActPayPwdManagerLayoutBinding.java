/*
 * Binds act_pay_pwd_manager_layout, exposing two password inputs, an SMS code field, a send-code
 * button and a confirm button. Both inflate overloads funnel into bind, which resolves all five
 * ids before the private constructor runs. None of the public fields can therefore be null.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActPayPwdManagerLayoutBinding implements ViewBinding {
  /**
   * Root LinearLayout, returned by getRoot and never replaced after construction.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText confirmPwdEt;

  @NonNull
  public final TextInputEditText newPwdEt;

  /**
   * Typed as the base Button, so any Button subclass under this id is accepted. sureBtn, by
   * contrast, must be a MaterialButton or its assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final Button sendCodeBtn;

  @NonNull
  public final EditText smsCodeEt;

  @NonNull
  public final MaterialButton sureBtn;

  private ActPayPwdManagerLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText confirmPwdEt, @NonNull TextInputEditText newPwdEt,
      @NonNull Button sendCodeBtn, @NonNull EditText smsCodeEt, @NonNull MaterialButton sureBtn) {
    this.rootView = rootView;
    this.confirmPwdEt = confirmPwdEt;
    this.newPwdEt = newPwdEt;
    this.sendCodeBtn = sendCodeBtn;
    this.smsCodeEt = smsCodeEt;
    this.sureBtn = sureBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActPayPwdManagerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActPayPwdManagerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only shapes the layout params. The view is added to it below only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.act_pay_pwd_manager_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActPayPwdManagerLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups stop at the first miss. If smsCodeEt and sureBtn are both absent, only smsCodeEt is
    // reported, since it is checked fourth and sureBtn fifth.
    missingId: {
      id = R.id.confirmPwdEt;
      TextInputEditText confirmPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (confirmPwdEt == null) {
        break missingId;
      }

      id = R.id.newPwdEt;
      TextInputEditText newPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (newPwdEt == null) {
        break missingId;
      }

      id = R.id.sendCodeBtn;
      Button sendCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendCodeBtn == null) {
        break missingId;
      }

      id = R.id.smsCodeEt;
      EditText smsCodeEt = ViewBindings.findChildViewById(rootView, id);
      if (smsCodeEt == null) {
        break missingId;
      }

      id = R.id.sureBtn;
      MaterialButton sureBtn = ViewBindings.findChildViewById(rootView, id);
      if (sureBtn == null) {
        break missingId;
      }

      // The cast throws ClassCastException when rootView is not a LinearLayout.
      return new ActPayPwdManagerLayoutBinding((LinearLayout) rootView, confirmPwdEt, newPwdEt,
          sendCodeBtn, smsCodeEt, sureBtn);
    }
    // Only reachable by break; id still names the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
