/*
 * Holds typed references to the views of the act_input_login_auth_verify_code layout, whose root
 * is a FrameLayout. Both inflate overloads inflate the layout and end in bind, and bind can also
 * be given a root that was inflated elsewhere. bind looks up eleven child views by id in a fixed
 * order and builds the object only when every one is found, so each public field is non-null for
 * the life of the binding. If a view is missing, the lookup stops at the first gap and throws a
 * NullPointerException that names that id.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;
import com.google.android.material.button.MaterialButton;

public final class ActInputLoginAuthVerifyCodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView codeDigit1;

  @NonNull
  public final TextView codeDigit2;

  @NonNull
  public final TextView codeDigit3;

  @NonNull
  public final TextView codeDigit4;

  @NonNull
  public final TextView codeDigit5;

  @NonNull
  public final TextView codeDigit6;

  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final Button getVerifyCodeBtn;

  @NonNull
  public final MaterialButton sureBtn;

  @NonNull
  public final TextView tvSendCodeHint;

  @NonNull
  public final AppCompatEditText verfiEt;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded. The six digit
   * views share the TextView type, so passing them in a different order still compiles but binds
   * the wrong digit to each field.
   */
  private ActInputLoginAuthVerifyCodeBinding(@NonNull FrameLayout rootView,
      @NonNull TextView codeDigit1, @NonNull TextView codeDigit2, @NonNull TextView codeDigit3,
      @NonNull TextView codeDigit4, @NonNull TextView codeDigit5, @NonNull TextView codeDigit6,
      @NonNull NestedScrollView contentScroll, @NonNull Button getVerifyCodeBtn,
      @NonNull MaterialButton sureBtn, @NonNull TextView tvSendCodeHint,
      @NonNull AppCompatEditText verfiEt) {
    this.rootView = rootView;
    this.codeDigit1 = codeDigit1;
    this.codeDigit2 = codeDigit2;
    this.codeDigit3 = codeDigit3;
    this.codeDigit4 = codeDigit4;
    this.codeDigit5 = codeDigit5;
    this.codeDigit6 = codeDigit6;
    this.contentScroll = contentScroll;
    this.getVerifyCodeBtn = getVerifyCodeBtn;
    this.sureBtn = sureBtn;
    this.tvSendCodeHint = tvSendCodeHint;
    this.verfiEt = verfiEt;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActInputLoginAuthVerifyCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params derived from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActInputLoginAuthVerifyCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater can build the root's layout
    // params from it without adding the view. Attaching is then done explicitly, which needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.act_input_login_auth_verify_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActInputLoginAuthVerifyCodeBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so a break leaves id holding the first missing
    // view. For example, if codeDigit1 to codeDigit3 resolve but codeDigit4 does not, the message
    // below names codeDigit4 and the later ids are never checked.
    missingId: {
      id = R.id.codeDigit1;
      // findChildViewById is generic and returns the declared type. A view of an incompatible
      // class under this id therefore fails with ClassCastException at the assignment, rather than
      // taking the null branch.
      TextView codeDigit1 = ViewBindings.findChildViewById(rootView, id);
      if (codeDigit1 == null) {
        break missingId;
      }

      id = R.id.codeDigit2;
      TextView codeDigit2 = ViewBindings.findChildViewById(rootView, id);
      if (codeDigit2 == null) {
        break missingId;
      }

      id = R.id.codeDigit3;
      TextView codeDigit3 = ViewBindings.findChildViewById(rootView, id);
      if (codeDigit3 == null) {
        break missingId;
      }

      id = R.id.codeDigit4;
      TextView codeDigit4 = ViewBindings.findChildViewById(rootView, id);
      if (codeDigit4 == null) {
        break missingId;
      }

      id = R.id.codeDigit5;
      TextView codeDigit5 = ViewBindings.findChildViewById(rootView, id);
      if (codeDigit5 == null) {
        break missingId;
      }

      id = R.id.codeDigit6;
      TextView codeDigit6 = ViewBindings.findChildViewById(rootView, id);
      if (codeDigit6 == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.getVerifyCodeBtn;
      Button getVerifyCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVerifyCodeBtn == null) {
        break missingId;
      }

      id = R.id.sureBtn;
      MaterialButton sureBtn = ViewBindings.findChildViewById(rootView, id);
      if (sureBtn == null) {
        break missingId;
      }

      id = R.id.tvSendCodeHint;
      TextView tvSendCodeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSendCodeHint == null) {
        break missingId;
      }

      id = R.id.verfiEt;
      AppCompatEditText verfiEt = ViewBindings.findChildViewById(rootView, id);
      if (verfiEt == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; any other root type throws
      // ClassCastException here even though every child was found.
      return new ActInputLoginAuthVerifyCodeBinding((FrameLayout) rootView, codeDigit1, codeDigit2,
          codeDigit3, codeDigit4, codeDigit5, codeDigit6, contentScroll, getVerifyCodeBtn, sureBtn,
          tvSendCodeHint, verfiEt);
    }
    // Reached only by a break. getResourceName turns the numeric id into its resource name for the
    // exception text. This local can share the label's name because Java keeps labels and
    // variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
