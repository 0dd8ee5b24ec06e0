/*
 * Collects the views of the act_login_pwd_manager_layout resource into one object of final,
 * non-null references, so callers reach each widget without doing their own ID lookups. Either
 * inflate overload inflates the resource and hands the root to bind, or bind can be called
 * directly on a tree inflated elsewhere. bind resolves twelve IDs in a fixed order and builds the
 * instance only when every one is found; otherwise it throws, naming the first missing ID. getRoot
 * returns the LinearLayout root that goes on screen.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActLoginPwdManagerLayoutBinding implements ViewBinding {
  /**
   * Root of the inflated tree, typed as LinearLayout because bind casts the view it receives to
   * that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound to R.id.confirmPwdEt; like every public field here it is final, so it refers to the same
   * view for the whole life of the binding.
   */
  @NonNull
  public final TextInputEditText confirmPwdEt;

  @NonNull
  public final TextInputEditText currentPwdEt;

  @NonNull
  public final TextInputLayout currentPwdLayout;

  @NonNull
  public final LinearLayout formLayout;

  @NonNull
  public final TextInputEditText newPwdEt;

  @NonNull
  public final MaterialButton sendSmsBtn;

  @NonNull
  public final TextInputEditText smsCodeEt;

  @NonNull
  public final LinearLayout smsLayout;

  @NonNull
  public final TextView smsPhoneTv;

  @NonNull
  public final MaterialButton successBtn;

  @NonNull
  public final LinearLayout successLayout;

  @NonNull
  public final MaterialButton sureBtn;

  private ActLoginPwdManagerLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText confirmPwdEt, @NonNull TextInputEditText currentPwdEt,
      @NonNull TextInputLayout currentPwdLayout, @NonNull LinearLayout formLayout,
      @NonNull TextInputEditText newPwdEt, @NonNull MaterialButton sendSmsBtn,
      @NonNull TextInputEditText smsCodeEt, @NonNull LinearLayout smsLayout,
      @NonNull TextView smsPhoneTv, @NonNull MaterialButton successBtn,
      @NonNull LinearLayout successLayout, @NonNull MaterialButton sureBtn) {
    this.rootView = rootView;
    this.confirmPwdEt = confirmPwdEt;
    this.currentPwdEt = currentPwdEt;
    this.currentPwdLayout = currentPwdLayout;
    this.formLayout = formLayout;
    this.newPwdEt = newPwdEt;
    this.sendSmsBtn = sendSmsBtn;
    this.smsCodeEt = smsCodeEt;
    this.smsLayout = smsLayout;
    this.smsPhoneTv = smsPhoneTv;
    this.successBtn = successBtn;
    this.successLayout = successLayout;
    this.sureBtn = sureBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActLoginPwdManagerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActLoginPwdManagerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater and adds the root by hand below, because attaching
    // through the inflater would return the parent instead of the layout's own root, and bind
    // needs that root.
    View root = inflater.inflate(R.layout.act_login_pwd_manager_layout, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActLoginPwdManagerLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its resource ID.
    int id;
    missingId: {
      // IDs are checked in this fixed order, so if smsLayout and sureBtn were both absent, the
      // exception would name smsLayout, the earlier one.
      id = R.id.confirmPwdEt;
      TextInputEditText confirmPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (confirmPwdEt == null) {
        break missingId;
      }

      id = R.id.currentPwdEt;
      TextInputEditText currentPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (currentPwdEt == null) {
        break missingId;
      }

      id = R.id.currentPwdLayout;
      TextInputLayout currentPwdLayout = ViewBindings.findChildViewById(rootView, id);
      if (currentPwdLayout == null) {
        break missingId;
      }

      id = R.id.formLayout;
      LinearLayout formLayout = ViewBindings.findChildViewById(rootView, id);
      if (formLayout == null) {
        break missingId;
      }

      id = R.id.newPwdEt;
      TextInputEditText newPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (newPwdEt == null) {
        break missingId;
      }

      id = R.id.sendSmsBtn;
      MaterialButton sendSmsBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendSmsBtn == null) {
        break missingId;
      }

      id = R.id.smsCodeEt;
      TextInputEditText smsCodeEt = ViewBindings.findChildViewById(rootView, id);
      if (smsCodeEt == null) {
        break missingId;
      }

      id = R.id.smsLayout;
      LinearLayout smsLayout = ViewBindings.findChildViewById(rootView, id);
      if (smsLayout == null) {
        break missingId;
      }

      id = R.id.smsPhoneTv;
      TextView smsPhoneTv = ViewBindings.findChildViewById(rootView, id);
      if (smsPhoneTv == null) {
        break missingId;
      }

      id = R.id.successBtn;
      MaterialButton successBtn = ViewBindings.findChildViewById(rootView, id);
      if (successBtn == null) {
        break missingId;
      }

      id = R.id.successLayout;
      LinearLayout successLayout = ViewBindings.findChildViewById(rootView, id);
      if (successLayout == null) {
        break missingId;
      }

      id = R.id.sureBtn;
      MaterialButton sureBtn = ViewBindings.findChildViewById(rootView, id);
      if (sureBtn == null) {
        break missingId;
      }

      // Assumes the layout's root element is a LinearLayout; calling bind on any other view type
      // fails on this cast after every lookup has passed.
      return new ActLoginPwdManagerLayoutBinding((LinearLayout) rootView, confirmPwdEt,
          currentPwdEt, currentPwdLayout, formLayout, newPwdEt, sendSmsBtn, smsCodeEt, smsLayout,
          smsPhoneTv, successBtn, successLayout, sureBtn);
    }
    // Reached only through a break, so id still holds the lookup that failed; getResourceName
    // turns it into a package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
