/*
 * Wraps the layout shown after registration, a LinearLayout root holding three buttons and one
 * text view, and exposes them as fields. Both inflate methods end in bind. bind looks up the four
 * children in a fixed order and throws, naming the first id it cannot find, rather than return a
 * partly filled binding.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;
import com.google.android.material.button.MaterialButton;

public final class ActRegisterSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton copyBtn;

  @NonNull
  public final MaterialButton enterBtn;

  @NonNull
  public final TextView linkNumberTv;

  @NonNull
  public final MaterialButton profileBtn;

  /**
   * Private; bind creates instances only after all four views have been found.
   */
  private ActRegisterSuccessBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton copyBtn,
      @NonNull MaterialButton enterBtn, @NonNull TextView linkNumberTv,
      @NonNull MaterialButton profileBtn) {
    this.rootView = rootView;
    this.copyBtn = copyBtn;
    this.enterBtn = enterBtn;
    this.linkNumberTv = linkNumberTv;
    this.profileBtn = profileBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActRegisterSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the root has no parent layout params until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActRegisterSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params; attaching happens separately below.
    View root = inflater.inflate(R.layout.act_register_success, parent, false);
    // With attachToParent true and a null parent, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActRegisterSuccessBinding bind(@NonNull View rootView) {
    // Holds the last id tried, and the error message is built from it.
    int id;
    missingId: {
      id = R.id.copyBtn;
      MaterialButton copyBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyBtn == null) {
        break missingId;
      }

      id = R.id.enterBtn;
      MaterialButton enterBtn = ViewBindings.findChildViewById(rootView, id);
      if (enterBtn == null) {
        break missingId;
      }

      id = R.id.linkNumberTv;
      TextView linkNumberTv = ViewBindings.findChildViewById(rootView, id);
      if (linkNumberTv == null) {
        break missingId;
      }

      id = R.id.profileBtn;
      MaterialButton profileBtn = ViewBindings.findChildViewById(rootView, id);
      if (profileBtn == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the given root is not a LinearLayout.
      return new ActRegisterSuccessBinding((LinearLayout) rootView, copyBtn, enterBtn, linkNumberTv,
          profileBtn);
    }
    // Converts the failing id into its resource name for the message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
