/*
 * Wraps the act_login_auth_layout layout, rooted at a FrameLayout, and exposes three LinearLayout
 * containers and three TextViews as non-null fields. Both inflate overloads inflate the layout
 * without attaching it, optionally add it to the parent, and hand the root to bind. bind looks up
 * the six children in order and fails on the first one that is absent, so no partly filled binding
 * is ever returned.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;

public final class ActLoginAuthLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout codeAuthBtn;

  @NonNull
  public final LinearLayout loginAuthBtn;

  @NonNull
  public final TextView loginAuthDescTv;

  @NonNull
  public final TextView phoneNumTv;

  @NonNull
  public final LinearLayout smsAuthBtn;

  @NonNull
  public final TextView smsMethodDescTv;

  /**
   * Only bind calls this, after all six lookups have succeeded. The three LinearLayout and three
   * TextView parameters are positional, so swapping two of the same type compiles but binds the
   * wrong views.
   */
  private ActLoginAuthLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout codeAuthBtn, @NonNull LinearLayout loginAuthBtn,
      @NonNull TextView loginAuthDescTv, @NonNull TextView phoneNumTv,
      @NonNull LinearLayout smsAuthBtn, @NonNull TextView smsMethodDescTv) {
    this.rootView = rootView;
    this.codeAuthBtn = codeAuthBtn;
    this.loginAuthBtn = loginAuthBtn;
    this.loginAuthDescTv = loginAuthDescTv;
    this.phoneNumTv = phoneNumTv;
    this.smsAuthBtn = smsAuthBtn;
    this.smsMethodDescTv = smsMethodDescTv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActLoginAuthLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActLoginAuthLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below so the view is added exactly once; when attachToParent is
    // true, parent must not be null.
    View root = inflater.inflate(R.layout.act_login_auth_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActLoginAuthLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each id is assigned before its lookup, so after any break the variable points at the missing
    // view. For example, a missing phoneNumTv is reported as phoneNumTv even though three earlier
    // lookups passed.
    missingId: {
      id = R.id.codeAuthBtn;
      LinearLayout codeAuthBtn = ViewBindings.findChildViewById(rootView, id);
      if (codeAuthBtn == null) {
        break missingId;
      }

      id = R.id.loginAuthBtn;
      LinearLayout loginAuthBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginAuthBtn == null) {
        break missingId;
      }

      id = R.id.loginAuthDescTv;
      TextView loginAuthDescTv = ViewBindings.findChildViewById(rootView, id);
      if (loginAuthDescTv == null) {
        break missingId;
      }

      id = R.id.phoneNumTv;
      TextView phoneNumTv = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumTv == null) {
        break missingId;
      }

      id = R.id.smsAuthBtn;
      LinearLayout smsAuthBtn = ViewBindings.findChildViewById(rootView, id);
      if (smsAuthBtn == null) {
        break missingId;
      }

      id = R.id.smsMethodDescTv;
      TextView smsMethodDescTv = ViewBindings.findChildViewById(rootView, id);
      if (smsMethodDescTv == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout root is a FrameLayout, matching the
      // type that getRoot returns.
      return new ActLoginAuthLayoutBinding((FrameLayout) rootView, codeAuthBtn, loginAuthBtn,
          loginAuthDescTv, phoneNumTv, smsAuthBtn, smsMethodDescTv);
    }
    // getResourceName converts the id left by the last assignment into a readable name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
