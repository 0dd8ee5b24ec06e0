/*
 * Wraps the reset-login-password layout, whose root is a FrameLayout, and exposes its header,
 * scrolling content, inputs, check boxes and buttons as fields. Both inflate methods delegate to
 * bind, which finds each required child by id in a fixed order and calls the private constructor
 * only when all are present. A missing child ends binding with a NullPointerException that names
 * the first id that failed, so no field of a returned binding is null.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;
import com.google.android.material.button.MaterialButton;

/**
 * Unlike the register binding, the scrolling container here is a looked-up child, contentScroll,
 * and not the root.
 */
public final class ActResetLoginPwdLayoutBinding implements ViewBinding {
  /**
   * The FrameLayout root, returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageView backIv;

  @NonNull
  public final LinearLayout chooseCodeTv;

  @NonNull
  public final TextView codeTv;

  /**
   * Both check boxes in this layout are the platform type, imported by its simple name.
   */
  @NonNull
  public final CheckBox confirmPwdCheckBox;

  @NonNull
  public final AppCompatEditText confirmPwdEt;

  /**
   * A child of the root found by id, so it must exist inside the layout or bind fails.
   */
  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final MaterialButton getVerCodeBtn;

  @NonNull
  public final AppCompatImageView ivLogo;

  @NonNull
  public final AppCompatEditText nameEt;

  @NonNull
  public final TextView phoneLabelTv;

  @NonNull
  public final CheckBox pwdCheckBox;

  @NonNull
  public final AppCompatEditText pwdEt;

  @NonNull
  public final TextView registerAppTv;

  @NonNull
  public final FrameLayout resetHeadLayout;

  @NonNull
  public final TextView resetLoginPwdTv;

  @NonNull
  public final MaterialButton sureBtn;

  @NonNull
  public final AppCompatEditText verfiEt;

  /**
   * Private, so every instance comes from bind with all views already checked for null.
   */
  private ActResetLoginPwdLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageView backIv, @NonNull LinearLayout chooseCodeTv,
      @NonNull TextView codeTv, @NonNull CheckBox confirmPwdCheckBox,
      @NonNull AppCompatEditText confirmPwdEt, @NonNull NestedScrollView contentScroll,
      @NonNull MaterialButton getVerCodeBtn, @NonNull AppCompatImageView ivLogo,
      @NonNull AppCompatEditText nameEt, @NonNull TextView phoneLabelTv,
      @NonNull CheckBox pwdCheckBox, @NonNull AppCompatEditText pwdEt,
      @NonNull TextView registerAppTv, @NonNull FrameLayout resetHeadLayout,
      @NonNull TextView resetLoginPwdTv, @NonNull MaterialButton sureBtn,
      @NonNull AppCompatEditText verfiEt) {
    this.rootView = rootView;
    this.backIv = backIv;
    this.chooseCodeTv = chooseCodeTv;
    this.codeTv = codeTv;
    this.confirmPwdCheckBox = confirmPwdCheckBox;
    this.confirmPwdEt = confirmPwdEt;
    this.contentScroll = contentScroll;
    this.getVerCodeBtn = getVerCodeBtn;
    this.ivLogo = ivLogo;
    this.nameEt = nameEt;
    this.phoneLabelTv = phoneLabelTv;
    this.pwdCheckBox = pwdCheckBox;
    this.pwdEt = pwdEt;
    this.registerAppTv = registerAppTv;
    this.resetHeadLayout = resetHeadLayout;
    this.resetLoginPwdTv = resetLoginPwdTv;
    this.sureBtn = sureBtn;
    this.verfiEt = verfiEt;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActResetLoginPwdLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActResetLoginPwdLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies only layout params here; adding the root to it is a separate step.
    View root = inflater.inflate(R.layout.act_reset_login_pwd_layout, parent, false);
    // attachToParent true with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActResetLoginPwdLayoutBinding bind(@NonNull View rootView) {
    // Holds the id of the last lookup so the error path can report which view was missing.
    int id;
    // A break from here jumps past the constructor to the exception. Lookups run from backIv to
    // verfiEt, so if both backIv and sureBtn were missing, the message would name backIv, because
    // that check comes first.
    missingId: {
      id = R.id.backIv;
      AppCompatImageView backIv = ViewBindings.findChildViewById(rootView, id);
      if (backIv == null) {
        break missingId;
      }

      id = R.id.chooseCodeTv;
      LinearLayout chooseCodeTv = ViewBindings.findChildViewById(rootView, id);
      if (chooseCodeTv == null) {
        break missingId;
      }

      id = R.id.codeTv;
      TextView codeTv = ViewBindings.findChildViewById(rootView, id);
      if (codeTv == null) {
        break missingId;
      }

      id = R.id.confirmPwdCheckBox;
      CheckBox confirmPwdCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (confirmPwdCheckBox == null) {
        break missingId;
      }

      id = R.id.confirmPwdEt;
      AppCompatEditText confirmPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (confirmPwdEt == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      // Looked up like any other child, so it can sit anywhere under the root.
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.getVerCodeBtn;
      MaterialButton getVerCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVerCodeBtn == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      AppCompatImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.nameEt;
      AppCompatEditText nameEt = ViewBindings.findChildViewById(rootView, id);
      if (nameEt == null) {
        break missingId;
      }

      id = R.id.phoneLabelTv;
      TextView phoneLabelTv = ViewBindings.findChildViewById(rootView, id);
      if (phoneLabelTv == null) {
        break missingId;
      }

      id = R.id.pwdCheckBox;
      CheckBox pwdCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (pwdCheckBox == null) {
        break missingId;
      }

      id = R.id.pwdEt;
      AppCompatEditText pwdEt = ViewBindings.findChildViewById(rootView, id);
      if (pwdEt == null) {
        break missingId;
      }

      id = R.id.registerAppTv;
      TextView registerAppTv = ViewBindings.findChildViewById(rootView, id);
      if (registerAppTv == null) {
        break missingId;
      }

      id = R.id.resetHeadLayout;
      FrameLayout resetHeadLayout = ViewBindings.findChildViewById(rootView, id);
      if (resetHeadLayout == null) {
        break missingId;
      }

      id = R.id.resetLoginPwdTv;
      TextView resetLoginPwdTv = ViewBindings.findChildViewById(rootView, id);
      if (resetLoginPwdTv == null) {
        break missingId;
      }

      id = R.id.sureBtn;
      MaterialButton sureBtn = ViewBindings.findChildViewById(rootView, id);
      if (sureBtn == null) {
        break missingId;
      }

      id = R.id.verfiEt;
      AppCompatEditText verfiEt = ViewBindings.findChildViewById(rootView, id);
      if (verfiEt == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The root cast throws ClassCastException if the
      // view is not a FrameLayout.
      return new ActResetLoginPwdLayoutBinding((FrameLayout) rootView, backIv, chooseCodeTv,
          codeTv, confirmPwdCheckBox, confirmPwdEt, contentScroll, getVerCodeBtn, ivLogo, nameEt,
          phoneLabelTv, pwdCheckBox, pwdEt, registerAppTv, resetHeadLayout, resetLoginPwdTv, sureBtn,
          verfiEt);
    }
    // Resolves the failing id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
