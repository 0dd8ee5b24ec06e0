/*
 * Holds typed references to the views of act_code_login_layout, whose root must be a
 * NestedScrollView. inflate creates the view hierarchy and passes it to bind; bind looks up
 * fourteen children by id in a fixed order and constructs the holder only if every one is present,
 * otherwise it throws naming the first missing id. The root is exposed twice, through getRoot and
 * through mainView, and both refer to the same object.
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

public final class ActCodeLoginLayoutBinding implements ViewBinding {
  /**
   * Same reference as mainView; kept private and reached through getRoot as the ViewBinding
   * interface requires.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final CheckBox checkbox;

  /**
   * Typed LinearLayout; if the layout gives this id to a view of another class, bind fails with
   * ClassCastException rather than a missing-view error.
   */
  @NonNull
  public final LinearLayout chooseCodeTv;

  @NonNull
  public final AppCompatImageView codeLoginBackIv;

  @NonNull
  public final TextView codeTv;

  @NonNull
  public final MaterialButton getVCodeBtn;

  @NonNull
  public final AppCompatImageView ivLogo;

  @NonNull
  public final MaterialButton loginBtn;

  @NonNull
  public final TextView loginTitleTv;

  /**
   * Not looked up by id: bind stores the root view itself here, so it is never reported as
   * missing.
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
  public final TextView userAgreementTv;

  @NonNull
  public final AppCompatEditText verfiEt;

  /**
   * Only bind calls this, and only once every argument has been found non-null.
   */
  private ActCodeLoginLayoutBinding(@NonNull NestedScrollView rootView, @NonNull CheckBox checkbox,
      @NonNull LinearLayout chooseCodeTv, @NonNull AppCompatImageView codeLoginBackIv,
      @NonNull TextView codeTv, @NonNull MaterialButton getVCodeBtn,
      @NonNull AppCompatImageView ivLogo, @NonNull MaterialButton loginBtn,
      @NonNull TextView loginTitleTv, @NonNull NestedScrollView mainView, @NonNull TextView myTv,
      @NonNull FrameLayout otherView, @NonNull AppCompatEditText phoneEt,
      @NonNull TextView privacyPolicyTv, @NonNull TextView userAgreementTv,
      @NonNull AppCompatEditText verfiEt) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.chooseCodeTv = chooseCodeTv;
    this.codeLoginBackIv = codeLoginBackIv;
    this.codeTv = codeTv;
    this.getVCodeBtn = getVCodeBtn;
    this.ivLogo = ivLogo;
    this.loginBtn = loginBtn;
    this.loginTitleTv = loginTitleTv;
    this.mainView = mainView;
    this.myTv = myTv;
    this.otherView = otherView;
    this.phoneEt = phoneEt;
    this.privacyPolicyTv = privacyPolicyTv;
    this.userAgreementTv = userAgreementTv;
    this.verfiEt = verfiEt;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActCodeLoginLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActCodeLoginLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching, so parent only contributes layout params;
    // addView then attaches, which needs parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.act_code_login_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActCodeLoginLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its id.
    int id;
    // id is reassigned before each lookup, so after a break it names the first missing view; if
    // checkbox and chooseCodeTv are found but codeLoginBackIv is not, the exception names
    // codeLoginBackIv and the eleven later ids are never searched.
    missingId: {
      id = R.id.checkbox;
      // The lookup result takes the type of the variable, so a view with this id but a different
      // class throws ClassCastException here instead of breaking out.
      CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.chooseCodeTv;
      LinearLayout chooseCodeTv = ViewBindings.findChildViewById(rootView, id);
      if (chooseCodeTv == null) {
        break missingId;
      }

      id = R.id.codeLoginBackIv;
      AppCompatImageView codeLoginBackIv = ViewBindings.findChildViewById(rootView, id);
      if (codeLoginBackIv == null) {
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

      id = R.id.ivLogo;
      AppCompatImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      MaterialButton loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.loginTitleTv;
      TextView loginTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (loginTitleTv == null) {
        break missingId;
      }

      // The root is cast partway through the lookups: if it is not a NestedScrollView,
      // ClassCastException is thrown after the first eight children are found and before myTv is
      // searched, so a wrong root type never shows up as a missing id.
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

      id = R.id.userAgreementTv;
      TextView userAgreementTv = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementTv == null) {
        break missingId;
      }

      id = R.id.verfiEt;
      AppCompatEditText verfiEt = ViewBindings.findChildViewById(rootView, id);
      if (verfiEt == null) {
        break missingId;
      }

      // The root is cast again for the private rootView, making rootView and mainView the same
      // reference.
      return new ActCodeLoginLayoutBinding((NestedScrollView) rootView, checkbox, chooseCodeTv,
          codeLoginBackIv, codeTv, getVCodeBtn, ivLogo, loginBtn, loginTitleTv, mainView, myTv,
          otherView, phoneEt, privacyPolicyTv, userAgreementTv, verfiEt);
    }
    // getResourceName gives a name of the form package:id/entry, which is appended to the message
    // so the failing view can be identified without decoding the number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
