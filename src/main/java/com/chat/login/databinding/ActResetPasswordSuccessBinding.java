/*
 * Wraps the layout shown after a password reset, a LinearLayout whose only required child is one
 * button. Both inflate methods end in bind. bind returns a binding only when that button is found
 * and otherwise throws, naming its id.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;
import com.google.android.material.button.MaterialButton;

public final class ActResetPasswordSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton returnLoginBtn;

  /**
   * Private; bind creates instances only after finding returnLoginBtn.
   */
  private ActResetPasswordSuccessBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton returnLoginBtn) {
    this.rootView = rootView;
    this.returnLoginBtn = returnLoginBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActResetPasswordSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActResetPasswordSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching to it is done below.
    View root = inflater.inflate(R.layout.act_reset_password_success, parent, false);
    // attachToParent true with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActResetPasswordSuccessBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, a break here always means returnLoginBtn was missing.
    missingId: {
      id = R.id.returnLoginBtn;
      MaterialButton returnLoginBtn = ViewBindings.findChildViewById(rootView, id);
      if (returnLoginBtn == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root is not a LinearLayout.
      return new ActResetPasswordSuccessBinding((LinearLayout) rootView, returnLoginBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
