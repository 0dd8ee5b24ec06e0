/*
 * Holds typed references to the four child views of the act_web_login_auth_layout screen: two
 * MaterialButtons and two TextViews under a FrameLayout root. Both inflate overloads end in bind,
 * which looks each child up by id in a fixed order. bind either builds the holder or throws naming
 * the first id it could not find, so a returned instance has every field non-null.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;
import com.google.android.material.button.MaterialButton;

public final class ActWebLoginAuthLayoutBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the very view bind received, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton closeTv;

  @NonNull
  public final TextView deviceModelTv;

  @NonNull
  public final TextView deviceNameTv;

  @NonNull
  public final MaterialButton loginBtn;

  private ActWebLoginAuthLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton closeTv, @NonNull TextView deviceModelTv,
      @NonNull TextView deviceNameTv, @NonNull MaterialButton loginBtn) {
    this.rootView = rootView;
    this.closeTv = closeTv;
    this.deviceModelTv = deviceModelTv;
    this.deviceNameTv = deviceNameTv;
    this.loginBtn = loginBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActWebLoginAuthLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Supplies no parent, so the root gets no layout params from a container and stays detached
    // until the caller adds getRoot to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActWebLoginAuthLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then calling addView lets the parent supply layout params
    // either way; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.act_web_login_auth_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActWebLoginAuthLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.closeTv;
      MaterialButton closeTv = ViewBindings.findChildViewById(rootView, id);
      if (closeTv == null) {
        break missingId;
      }

      id = R.id.deviceModelTv;
      TextView deviceModelTv = ViewBindings.findChildViewById(rootView, id);
      if (deviceModelTv == null) {
        break missingId;
      }

      id = R.id.deviceNameTv;
      TextView deviceNameTv = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameTv == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      MaterialButton loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root handed to bind is not a FrameLayout.
      return new ActWebLoginAuthLayoutBinding((FrameLayout) rootView, closeTv, deviceModelTv,
          deviceNameTv, loginBtn);
    }
    // getResourceName turns the int id into a readable package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
