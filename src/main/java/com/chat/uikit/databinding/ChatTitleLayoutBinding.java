/*
 * Wraps the inflated chat_title_layout root as a LinearLayout and exposes no child fields, so bind
 * does no lookups and cannot fail on a missing child view. inflate builds the tree, optionally
 * attaches it, and hands the root to bind.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

/** Holds chat_title_layout, included by act_chat_layout; its views are reached through the screen's own lookups. */
public final class ChatTitleLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ChatTitleLayoutBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatTitleLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach false returns the layout's own root rather than parent, which bind
    // casts. Attaching happens by hand afterwards, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.chat_title_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatTitleLayoutBinding bind(@NonNull View rootView) {
    // Throws ClassCastException if the view is not a LinearLayout; nothing else is checked.
    return new ChatTitleLayoutBinding((LinearLayout) rootView);
  }
}
