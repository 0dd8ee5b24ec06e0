/*
 * Wraps the register screen's inflated layout in one object whose public fields point straight at
 * its input fields, buttons and texts. Callers either inflate the layout through one of the two
 * inflate methods or hand an existing view tree to bind, and both paths end in bind. bind looks up
 * each required child by id, in a fixed order, and builds the instance only when every lookup
 * succeeds. If any lookup fails, it throws with the name of the first missing id, so a caller
 * never gets a binding with a null field.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.chat.base.ui.components.CheckBox;
import com.chat.login.R;
import com.google.android.material.button.MaterialButton;

/**
 * Each field is final and set once by the private constructor, so it keeps pointing at the same
 * view for the life of the binding.
 */
public final class ActRegisterLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The project's own CheckBox type, which the import gives the simple name CheckBox.
   */
  @NonNull
  public final CheckBox authCheckBox;

  /**
   * The platform check box has to be written with its full name because the simple name CheckBox
   * already means the project's type in this file.
   */
  @NonNull
  public final android.widget.CheckBox checkBox;

  @NonNull
  public final LinearLayout chooseCodeTv;

  @NonNull
  public final TextView codeTv;

  @NonNull
  public final MaterialButton getVCodeBtn;

  @NonNull
  public final AppCompatEditText inviteCodeEt;

  @NonNull
  public final LinearLayout inviteCodeLay;

  @NonNull
  public final AppCompatImageView ivLogo;

  @NonNull
  public final TextView loginTv;

  /**
   * Not a separate child: bind fills it with the same root object as rootView, so mainView and
   * getRoot() return one instance.
   */
  @NonNull
  public final NestedScrollView mainView;

  @NonNull
  public final TextView myTv;

  @NonNull
  public final FrameLayout otherView;

  @NonNull
  public final AppCompatEditText phoneEt;

  @NonNull
  public final TextView privacyPolicyTv;

  @NonNull
  public final AppCompatEditText pwdEt;

  @NonNull
  public final TextView registerAppTv;

  @NonNull
  public final AppCompatImageView registerBackIv;

  @NonNull
  public final MaterialButton registerBtn;

  @NonNull
  public final LinearLayout registerPhoneLay;

  @NonNull
  public final LinearLayout registerUsernameLay;

  @NonNull
  public final TextView userAgreementTv;

  @NonNull
  public final AppCompatEditText usernameEt;

  @NonNull
  public final AppCompatEditText verfiEt;

  /**
   * Private, so bind is the only way in, and bind passes only views it has already checked for
   * null.
   */
  private ActRegisterLayoutBinding(@NonNull NestedScrollView rootView, @NonNull CheckBox authCheckBox,
      @NonNull android.widget.CheckBox checkBox, @NonNull LinearLayout chooseCodeTv, @NonNull TextView codeTv,
      @NonNull MaterialButton getVCodeBtn, @NonNull AppCompatEditText inviteCodeEt,
      @NonNull LinearLayout inviteCodeLay, @NonNull AppCompatImageView ivLogo, @NonNull TextView loginTv,
      @NonNull NestedScrollView mainView, @NonNull TextView myTv, @NonNull FrameLayout otherView,
      @NonNull AppCompatEditText phoneEt, @NonNull TextView privacyPolicyTv,
      @NonNull AppCompatEditText pwdEt, @NonNull TextView registerAppTv,
      @NonNull AppCompatImageView registerBackIv, @NonNull MaterialButton registerBtn,
      @NonNull LinearLayout registerPhoneLay, @NonNull LinearLayout registerUsernameLay,
      @NonNull TextView userAgreementTv, @NonNull AppCompatEditText usernameEt,
      @NonNull AppCompatEditText verfiEt) {
    this.rootView = rootView;
    this.authCheckBox = authCheckBox;
    this.checkBox = checkBox;
    this.chooseCodeTv = chooseCodeTv;
    this.codeTv = codeTv;
    this.getVCodeBtn = getVCodeBtn;
    this.inviteCodeEt = inviteCodeEt;
    this.inviteCodeLay = inviteCodeLay;
    this.ivLogo = ivLogo;
    this.loginTv = loginTv;
    this.mainView = mainView;
    this.myTv = myTv;
    this.otherView = otherView;
    this.phoneEt = phoneEt;
    this.privacyPolicyTv = privacyPolicyTv;
    this.pwdEt = pwdEt;
    this.registerAppTv = registerAppTv;
    this.registerBackIv = registerBackIv;
    this.registerBtn = registerBtn;
    this.registerPhoneLay = registerPhoneLay;
    this.registerUsernameLay = registerUsernameLay;
    this.userAgreementTv = userAgreementTv;
    this.usernameEt = usernameEt;
    this.verfiEt = verfiEt;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActRegisterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root gets no layout params from a parent until
    // the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActRegisterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so the root is built with that parent's layout params; attaching is done
    // by hand just below.
    View root = inflater.inflate(R.layout.act_register_layout, parent, false);
    // When attachToParent is true, parent must be non-null even though it is marked @Nullable, or
    // the addView call throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActRegisterLayoutBinding bind(@NonNull View rootView) {
    // Always holds the id of the most recent lookup, so when the block is left early the error
    // path knows which view was missing.
    int id;
    // Any break out of this labelled block skips the constructor and falls through to the
    // exception below. For example, if registerBtn is absent, every lookup from authCheckBox to
    // registerBackIv succeeds, id becomes R.id.registerBtn, the null check breaks, and the message
    // names registerBtn.
    missingId: {
      id = R.id.authCheckBox;
      // findChildViewById searches the views under rootView for the id and returns null when none
      // is found.
      CheckBox authCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (authCheckBox == null) {
        break missingId;
      }

      id = R.id.checkBox;
      android.widget.CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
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

      id = R.id.getVCodeBtn;
      MaterialButton getVCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVCodeBtn == null) {
        break missingId;
      }

      id = R.id.inviteCodeEt;
      AppCompatEditText inviteCodeEt = ViewBindings.findChildViewById(rootView, id);
      if (inviteCodeEt == null) {
        break missingId;
      }

      id = R.id.inviteCodeLay;
      LinearLayout inviteCodeLay = ViewBindings.findChildViewById(rootView, id);
      if (inviteCodeLay == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      AppCompatImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.loginTv;
      TextView loginTv = ViewBindings.findChildViewById(rootView, id);
      if (loginTv == null) {
        break missingId;
      }

      // The root itself is used rather than a looked-up child, so this cast throws
      // ClassCastException when bind is given a view that is not a NestedScrollView.
      NestedScrollView mainView = (NestedScrollView) rootView;

      id = R.id.myTv;
      TextView myTv = ViewBindings.findChildViewById(rootView, id);
      if (myTv == null) {
        break missingId;
      }

      id = R.id.otherView;
      FrameLayout otherView = ViewBindings.findChildViewById(rootView, id);
      if (otherView == null) {
        break missingId;
      }

      id = R.id.phoneEt;
      AppCompatEditText phoneEt = ViewBindings.findChildViewById(rootView, id);
      if (phoneEt == null) {
        break missingId;
      }

      id = R.id.privacyPolicyTv;
      TextView privacyPolicyTv = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyTv == null) {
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

      id = R.id.registerBackIv;
      AppCompatImageView registerBackIv = ViewBindings.findChildViewById(rootView, id);
      if (registerBackIv == null) {
        break missingId;
      }

      id = R.id.registerBtn;
      MaterialButton registerBtn = ViewBindings.findChildViewById(rootView, id);
      if (registerBtn == null) {
        break missingId;
      }

      id = R.id.registerPhoneLay;
      LinearLayout registerPhoneLay = ViewBindings.findChildViewById(rootView, id);
      if (registerPhoneLay == null) {
        break missingId;
      }

      id = R.id.registerUsernameLay;
      LinearLayout registerUsernameLay = ViewBindings.findChildViewById(rootView, id);
      if (registerUsernameLay == null) {
        break missingId;
      }

      id = R.id.userAgreementTv;
      TextView userAgreementTv = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementTv == null) {
        break missingId;
      }

      id = R.id.usernameEt;
      AppCompatEditText usernameEt = ViewBindings.findChildViewById(rootView, id);
      if (usernameEt == null) {
        break missingId;
      }

      id = R.id.verfiEt;
      AppCompatEditText verfiEt = ViewBindings.findChildViewById(rootView, id);
      if (verfiEt == null) {
        break missingId;
      }

      // Reached only when all lookups returned non-null views.
      return new ActRegisterLayoutBinding((NestedScrollView) rootView, authCheckBox, checkBox,
          chooseCodeTv, codeTv, getVCodeBtn, inviteCodeEt, inviteCodeLay, ivLogo, loginTv,
          mainView, myTv, otherView, phoneEt, privacyPolicyTv, pwdEt, registerAppTv, registerBackIv,
          registerBtn, registerPhoneLay, registerUsernameLay, userAgreementTv, usernameEt, verfiEt);
    }
    // Turns the numeric id into its resource name in package:id/entry form, so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException rather than returning null, so a layout that lacks any required view
    // fails as soon as it is bound.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
