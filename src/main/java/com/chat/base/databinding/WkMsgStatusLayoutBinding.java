/*
 * Wraps an inflated wk_msg_status_layout whose root is a LinearLayout, reached through getRoot.
 * Both inflate overloads end in bind. bind only casts the given view and wraps it, so a root of
 * any other type fails there with a ClassCastException.
 */
package com.chat.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.chat.base.R;

/**
 * View binding for wk_msg_status_layout, the status strip included by message rows. The rows that
 * include it bind only its root.
 */
public final class WkMsgStatusLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private WkMsgStatusLayoutBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WkMsgStatusLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WkMsgStatusLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false and adds the view by hand afterwards, so a null
    // parent with attachToParent true throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.wk_msg_status_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WkMsgStatusLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new WkMsgStatusLayoutBinding((LinearLayout) rootView);
  }
}
