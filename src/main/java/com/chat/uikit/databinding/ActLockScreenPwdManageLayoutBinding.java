/*
 * Binds act_lock_screen_pwd_manage_layout, exposing two LinearLayout rows and two text views under
 * a LinearLayout root. inflate creates the tree and passes it to bind. bind needs all four
 * children; if one is absent it throws a NullPointerException carrying the resource name of the
 * first absent id. Callers can skip inflate and call bind on a tree inflated elsewhere.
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

public final class ActLockScreenPwdManageLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chooseTimeLayout;

  @NonNull
  public final TextView closeTv;

  @NonNull
  public final TextView lockTimeTv;

  @NonNull
  public final LinearLayout updateLayout;

  private ActLockScreenPwdManageLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout chooseTimeLayout, @NonNull TextView closeTv,
      @NonNull TextView lockTimeTv, @NonNull LinearLayout updateLayout) {
    this.rootView = rootView;
    this.chooseTimeLayout = chooseTimeLayout;
    this.closeTv = closeTv;
    this.lockTimeTv = lockTimeTv;
    this.updateLayout = updateLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActLockScreenPwdManageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActLockScreenPwdManageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the addView below is the only way it is attached. That makes a non-null
    // parent a precondition when attachToParent is true.
    View root = inflater.inflate(R.layout.act_lock_screen_pwd_manage_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActLockScreenPwdManageLayoutBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    // Checks follow field order: chooseTimeLayout, closeTv, lockTimeTv, updateLayout. That order
    // decides which id is named when several are missing.
    missingId: {
      id = R.id.chooseTimeLayout;
      LinearLayout chooseTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (chooseTimeLayout == null) {
        break missingId;
      }

      id = R.id.closeTv;
      TextView closeTv = ViewBindings.findChildViewById(rootView, id);
      if (closeTv == null) {
        break missingId;
      }

      id = R.id.lockTimeTv;
      TextView lockTimeTv = ViewBindings.findChildViewById(rootView, id);
      if (lockTimeTv == null) {
        break missingId;
      }

      id = R.id.updateLayout;
      LinearLayout updateLayout = ViewBindings.findChildViewById(rootView, id);
      if (updateLayout == null) {
        break missingId;
      }

      // The holder is built only from four views that were all found, so its public fields need no
      // null checks.
      return new ActLockScreenPwdManageLayoutBinding((LinearLayout) rootView, chooseTimeLayout,
          closeTv, lockTimeTv, updateLayout);
    }
    // getResourceName turns the numeric id back into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
