/*
 * Holds typed references to the five child views of act_device_auth_code_display under a
 * FrameLayout root. inflate builds the view tree and passes it to bind; bind finds codeTv,
 * countdownTv, deviceModelTv, deviceNameTv and doneBtn by id in that order and constructs the
 * holder only if all are present, otherwise it throws for the first one missing.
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

public final class ActDeviceAuthCodeDisplayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView codeTv;

  @NonNull
  public final TextView countdownTv;

  @NonNull
  public final TextView deviceModelTv;

  @NonNull
  public final TextView deviceNameTv;

  @NonNull
  public final MaterialButton doneBtn;

  /**
   * Private, so bind is the only way to create an instance, and it does so only after all five
   * lookups return non-null.
   */
  private ActDeviceAuthCodeDisplayBinding(@NonNull FrameLayout rootView, @NonNull TextView codeTv,
      @NonNull TextView countdownTv, @NonNull TextView deviceModelTv,
      @NonNull TextView deviceNameTv, @NonNull MaterialButton doneBtn) {
    this.rootView = rootView;
    this.codeTv = codeTv;
    this.countdownTv = countdownTv;
    this.deviceModelTv = deviceModelTv;
    this.deviceNameTv = deviceNameTv;
    this.doneBtn = doneBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActDeviceAuthCodeDisplayBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActDeviceAuthCodeDisplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so parent only supplies layout params; attaching is done by
    // addView, which needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.act_device_auth_code_display, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActDeviceAuthCodeDisplayBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its id.
    int id;
    // id ends as the last id tried; if only doneBtn is missing, all four TextViews are found first
    // and R.id.doneBtn is the id reported.
    missingId: {
      id = R.id.codeTv;
      TextView codeTv = ViewBindings.findChildViewById(rootView, id);
      if (codeTv == null) {
        break missingId;
      }

      id = R.id.countdownTv;
      TextView countdownTv = ViewBindings.findChildViewById(rootView, id);
      if (countdownTv == null) {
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

      id = R.id.doneBtn;
      MaterialButton doneBtn = ViewBindings.findChildViewById(rootView, id);
      if (doneBtn == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other type throws ClassCastException here after all
      // five lookups pass.
      return new ActDeviceAuthCodeDisplayBinding((FrameLayout) rootView, codeTv, countdownTv,
          deviceModelTv, deviceNameTv, doneBtn);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
