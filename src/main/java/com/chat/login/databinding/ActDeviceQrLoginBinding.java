/*
 * Holds typed references to the views of act_device_qr_login: an image view, a status text view
 * and two buttons under a FrameLayout root. inflate builds the tree and hands it to bind, which
 * looks up the four children by id in a fixed order and builds the holder only when each one
 * exists, throwing for the first one that does not.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;
import com.google.android.material.button.MaterialButton;

public final class ActDeviceQrLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageView qrIv;

  @NonNull
  public final TextView qrStatusTv;

  @NonNull
  public final MaterialButton refreshBtn;

  @NonNull
  public final MaterialButton switchMethodBtn;

  /**
   * Private, so every instance comes from bind with all four children already checked for null.
   */
  private ActDeviceQrLoginBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageView qrIv, @NonNull TextView qrStatusTv,
      @NonNull MaterialButton refreshBtn, @NonNull MaterialButton switchMethodBtn) {
    this.rootView = rootView;
    this.qrIv = qrIv;
    this.qrStatusTv = qrStatusTv;
    this.refreshBtn = refreshBtn;
    this.switchMethodBtn = switchMethodBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActDeviceQrLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActDeviceQrLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; addView attaches afterwards, so parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.act_device_qr_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActDeviceQrLoginBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its id.
    int id;
    // id holds the last id tried, so if qrIv and qrStatusTv are found but refreshBtn is not,
    // refreshBtn is reported and switchMethodBtn is never searched.
    missingId: {
      id = R.id.qrIv;
      // The lookup result takes the type of the variable, so a view with this id but a different
      // class throws ClassCastException instead of breaking out.
      AppCompatImageView qrIv = ViewBindings.findChildViewById(rootView, id);
      if (qrIv == null) {
        break missingId;
      }

      id = R.id.qrStatusTv;
      TextView qrStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (qrStatusTv == null) {
        break missingId;
      }

      id = R.id.refreshBtn;
      MaterialButton refreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (refreshBtn == null) {
        break missingId;
      }

      id = R.id.switchMethodBtn;
      MaterialButton switchMethodBtn = ViewBindings.findChildViewById(rootView, id);
      if (switchMethodBtn == null) {
        break missingId;
      }

      // The root must be a FrameLayout; another type throws ClassCastException here once all four
      // lookups succeed.
      return new ActDeviceQrLoginBinding((FrameLayout) rootView, qrIv, qrStatusTv, refreshBtn,
          switchMethodBtn);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
