/*
 * Binds the act_change_phone_layout layout, a LinearLayout root with thirteen required children.
 * They are four edit texts, two MaterialButtons, two text views, three nested LinearLayouts, a
 * TabLayout and a CheckBox. inflate always hands the inflated root to bind, which resolves the
 * children by id one after another and calls the private constructor only when all are present.
 * The first missing id stops the search and is reported by resource name in a
 * NullPointerException. The fields are final and set once, so a binding never changes which views
 * it points at.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

public final class ActChangePhoneLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the view it is given to this type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chooseCodeTv;

  @NonNull
  public final TextView codeTv;

  @NonNull
  public final MaterialButton getVCodeBtn;

  @NonNull
  public final TextView hintTv;

  @NonNull
  public final LinearLayout llyChangePhoneNamePwd;

  @NonNull
  public final LinearLayout llyChangePhoneVerify;

  @NonNull
  public final AppCompatEditText phoneEt;

  @NonNull
  public final MaterialButton sureBtn;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final CheckBox userNamePwdCheckBox;

  @NonNull
  public final AppCompatEditText userPwdEt;

  @NonNull
  public final AppCompatEditText usernameEt;

  @NonNull
  public final AppCompatEditText verifyEt;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private ActChangePhoneLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout chooseCodeTv, @NonNull TextView codeTv,
      @NonNull MaterialButton getVCodeBtn, @NonNull TextView hintTv,
      @NonNull LinearLayout llyChangePhoneNamePwd, @NonNull LinearLayout llyChangePhoneVerify,
      @NonNull AppCompatEditText phoneEt, @NonNull MaterialButton sureBtn,
      @NonNull TabLayout tabLayout, @NonNull CheckBox userNamePwdCheckBox,
      @NonNull AppCompatEditText userPwdEt, @NonNull AppCompatEditText usernameEt,
      @NonNull AppCompatEditText verifyEt) {
    this.rootView = rootView;
    this.chooseCodeTv = chooseCodeTv;
    this.codeTv = codeTv;
    this.getVCodeBtn = getVCodeBtn;
    this.hintTv = hintTv;
    this.llyChangePhoneNamePwd = llyChangePhoneNamePwd;
    this.llyChangePhoneVerify = llyChangePhoneVerify;
    this.phoneEt = phoneEt;
    this.sureBtn = sureBtn;
    this.tabLayout = tabLayout;
    this.userNamePwdCheckBox = userNamePwdCheckBox;
    this.userPwdEt = userPwdEt;
    this.usernameEt = usernameEt;
    this.verifyEt = verifyEt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActChangePhoneLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the root's layout params are not resolved against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActChangePhoneLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the root's layout params be resolved against
    // the parent without adding the view; attaching is done explicitly below.
    View root = inflater.inflate(R.layout.act_change_phone_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActChangePhoneLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every failed check jumps to the single shared throw below, with id naming the absent view.
    missingId: {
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

      id = R.id.getVCodeBtn;
      MaterialButton getVCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVCodeBtn == null) {
        break missingId;
      }

      id = R.id.hintTv;
      TextView hintTv = ViewBindings.findChildViewById(rootView, id);
      if (hintTv == null) {
        break missingId;
      }

      id = R.id.llyChangePhoneNamePwd;
      LinearLayout llyChangePhoneNamePwd = ViewBindings.findChildViewById(rootView, id);
      if (llyChangePhoneNamePwd == null) {
        break missingId;
      }

      id = R.id.llyChangePhoneVerify;
      LinearLayout llyChangePhoneVerify = ViewBindings.findChildViewById(rootView, id);
      if (llyChangePhoneVerify == null) {
        break missingId;
      }

      id = R.id.phoneEt;
      AppCompatEditText phoneEt = ViewBindings.findChildViewById(rootView, id);
      if (phoneEt == null) {
        break missingId;
      }

      id = R.id.sureBtn;
      MaterialButton sureBtn = ViewBindings.findChildViewById(rootView, id);
      if (sureBtn == null) {
        break missingId;
      }

      // A view of any other class under this id fails the generic cast with ClassCastException
      // rather than producing a null.
      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // The search follows field order: with both userNamePwdCheckBox and verifyEt missing, only
      // userNamePwdCheckBox is named.
      id = R.id.userNamePwdCheckBox;
      CheckBox userNamePwdCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (userNamePwdCheckBox == null) {
        break missingId;
      }

      id = R.id.userPwdEt;
      AppCompatEditText userPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (userPwdEt == null) {
        break missingId;
      }

      id = R.id.usernameEt;
      AppCompatEditText usernameEt = ViewBindings.findChildViewById(rootView, id);
      if (usernameEt == null) {
        break missingId;
      }

      id = R.id.verifyEt;
      AppCompatEditText verifyEt = ViewBindings.findChildViewById(rootView, id);
      if (verifyEt == null) {
        break missingId;
      }

      // The argument order must match the parameter list exactly. Several neighbours share a type,
      // so swapping two edit texts would still compile but bind the wrong views.
      return new ActChangePhoneLayoutBinding((LinearLayout) rootView, chooseCodeTv, codeTv,
          getVCodeBtn, hintTv, llyChangePhoneNamePwd, llyChangePhoneVerify, phoneEt, sureBtn,
          tabLayout, userNamePwdCheckBox, userPwdEt, usernameEt, verifyEt);
    }
    // For example, a missing tabLayout produces a message ending in ':id/tabLayout'.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
