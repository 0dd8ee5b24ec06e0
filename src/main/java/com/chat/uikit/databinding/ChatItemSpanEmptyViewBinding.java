/*
 * Binds the chat_item_span_empty_view layout, which exposes no child views, only its
 * RelativeLayout root; inflate reads the layout and bind just wraps the root.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

public final class ChatItemSpanEmptyViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private ChatItemSpanEmptyViewBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemSpanEmptyViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemSpanEmptyViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root parent-based layout params without attaching it.
    View root = inflater.inflate(R.layout.chat_item_span_empty_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemSpanEmptyViewBinding bind(@NonNull View rootView) {
    // This is the only check bind makes, since there are no children to look up; a non-null root
    // that is not a RelativeLayout throws ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ChatItemSpanEmptyViewBinding((RelativeLayout) rootView);
  }
}
