/*
 * Holds typed references to the views of act_device_auth_code, whose root must be a FrameLayout.
 * inflate builds the hierarchy and passes it to bind, which searches for eleven children by id in
 * the order codeDigit1 through codeDigit6, codeEt, contentScroll, requestStatusTv, resendBtn and
 * sureBtn. The holder is constructed only when all eleven are present; the first absent one stops
 * the search and is reported in the thrown exception.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ActDeviceAuthCodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The six codeDigit fields are separate TextViews; this holder sets no text on them and does not
   * connect them to codeEt.
   */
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
  public final AppCompatEditText codeEt;

  /**
   * A child found by id, not the root itself; getRoot returns the enclosing FrameLayout instead.
   */
  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final TextView requestStatusTv;

  @NonNull
  public final MaterialButton resendBtn;

  @NonNull
  public final MaterialButton sureBtn;

  /**
   * Private, so every instance comes from bind with all eleven children already checked for null.
   */
  private ActDeviceAuthCodeBinding(@NonNull FrameLayout rootView, @NonNull TextView codeDigit1,
      @NonNull TextView codeDigit2, @NonNull TextView codeDigit3, @NonNull TextView codeDigit4,
      @NonNull TextView codeDigit5, @NonNull TextView codeDigit6, @NonNull AppCompatEditText codeEt,
      @NonNull NestedScrollView contentScroll, @NonNull TextView requestStatusTv,
      @NonNull MaterialButton resendBtn, @NonNull MaterialButton sureBtn) {
    this.rootView = rootView;
    this.codeDigit1 = codeDigit1;
    this.codeDigit2 = codeDigit2;
    this.codeDigit3 = codeDigit3;
    this.codeDigit4 = codeDigit4;
    this.codeDigit5 = codeDigit5;
    this.codeDigit6 = codeDigit6;
    this.codeEt = codeEt;
    this.contentScroll = contentScroll;
    this.requestStatusTv = requestStatusTv;
    this.resendBtn = resendBtn;
    this.sureBtn = sureBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActDeviceAuthCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActDeviceAuthCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; attaching happens through addView below, so
    // parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.act_device_auth_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActDeviceAuthCodeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its id.
    int id;
    // id is set before each lookup and left unchanged by a break, so it names the first missing
    // view; if codeDigit1 to codeDigit3 exist but codeDigit4 does not, the message names
    // codeDigit4 and the seven later ids are never searched.
    missingId: {
      id = R.id.codeDigit1;
      // The lookup result takes the type of the variable, so a view with this id but a different
      // class throws ClassCastException here rather than breaking out.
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

      id = R.id.codeEt;
      AppCompatEditText codeEt = ViewBindings.findChildViewById(rootView, id);
      if (codeEt == null) {
        break missingId;
      }

      // Searched only after all six digits and codeEt are found, so its absence is reported only
      // when those seven views exist.
      id = R.id.contentScroll;
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.requestStatusTv;
      TextView requestStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (requestStatusTv == null) {
        break missingId;
      }

      id = R.id.resendBtn;
      MaterialButton resendBtn = ViewBindings.findChildViewById(rootView, id);
      if (resendBtn == null) {
        break missingId;
      }

      id = R.id.sureBtn;
      MaterialButton sureBtn = ViewBindings.findChildViewById(rootView, id);
      if (sureBtn == null) {
        break missingId;
      }

      // The root must be a FrameLayout; another type throws ClassCastException here after every
      // lookup has succeeded.
      return new ActDeviceAuthCodeBinding((FrameLayout) rootView, codeDigit1, codeDigit2,
          codeDigit3, codeDigit4, codeDigit5, codeDigit6, codeEt, contentScroll, requestStatusTv,
          resendBtn, sureBtn);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
