/*
 * Binds act_input_lock_screen_pwd_layout, which holds a text view and a NumPwdView from the base
 * module under a LinearLayout root. inflate creates the tree and delegates to bind. bind requires
 * both children and throws a NullPointerException naming the first one it cannot find.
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

import com.chat.base.views.pwdview.NumPwdView;
import com.chat.uikit.R;

public final class ActInputLockScreenPwdLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lockScreenPwdTv;

  /**
   * Found in bind by R.id.pwdView. The generic lookup casts the result to NumPwdView on
   * assignment, so a view of another type there throws ClassCastException.
   */
  @NonNull
  public final NumPwdView pwdView;

  private ActInputLockScreenPwdLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView lockScreenPwdTv, @NonNull NumPwdView pwdView) {
    this.rootView = rootView;
    this.lockScreenPwdTv = lockScreenPwdTv;
    this.pwdView = pwdView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActInputLockScreenPwdLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActInputLockScreenPwdLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater derive layout params while attachToRoot stays false.
    // Attaching happens only through the addView call below, which requires a non-null parent.
    View root = inflater.inflate(R.layout.act_input_lock_screen_pwd_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActInputLockScreenPwdLayoutBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.lockScreenPwdTv;
      TextView lockScreenPwdTv = ViewBindings.findChildViewById(rootView, id);
      if (lockScreenPwdTv == null) {
        break missingId;
      }

      id = R.id.pwdView;
      NumPwdView pwdView = ViewBindings.findChildViewById(rootView, id);
      if (pwdView == null) {
        break missingId;
      }

      return new ActInputLockScreenPwdLayoutBinding((LinearLayout) rootView, lockScreenPwdTv,
          pwdView);
    }
    // Example: a tree with lockScreenPwdTv but no pwdView reaches here with id set to
    // R.id.pwdView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
