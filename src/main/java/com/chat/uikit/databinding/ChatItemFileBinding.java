/*
 * Binds the file-message chat item layout to typed fields for its bubble, name, size and type
 * labels and progress bar. inflate builds the layout and hands its root to bind. bind accepts any
 * already-inflated root and looks up each child by ID in a fixed order. It stops at the first
 * child that is absent and throws with that child's resource name.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.views.BubbleLayout;
import com.chat.uikit.R;

public final class ChatItemFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BubbleLayout contentLayout;

  @NonNull
  public final LinearLayout fileView;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView sizeTv;

  @NonNull
  public final TextView typeTv;

  private ChatItemFileBinding(@NonNull LinearLayout rootView, @NonNull BubbleLayout contentLayout,
      @NonNull LinearLayout fileView, @NonNull TextView nameTv, @NonNull ProgressBar progress,
      @NonNull TextView sizeTv, @NonNull TextView typeTv) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.fileView = fileView;
    this.nameTv = nameTv;
    this.progress = progress;
    this.sizeTv = sizeTv;
    this.typeTv = typeTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemFileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout parameters from the XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build layout parameters from it without
    // attaching; addView then does the attaching, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.chat_item_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemFileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // contentLayout is looked up first, so if several children are missing the error names
      // contentLayout.
      id = R.id.contentLayout;
      BubbleLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // fileView is the root itself rather than a child lookup, so it cannot be missing; only the
      // cast can fail, with ClassCastException.
      LinearLayout fileView = (LinearLayout) rootView;

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.sizeTv;
      TextView sizeTv = ViewBindings.findChildViewById(rootView, id);
      if (sizeTv == null) {
        break missingId;
      }

      id = R.id.typeTv;
      TextView typeTv = ViewBindings.findChildViewById(rootView, id);
      if (typeTv == null) {
        break missingId;
      }

      return new ChatItemFileBinding((LinearLayout) rootView, contentLayout, fileView, nameTv,
          progress, sizeTv, typeTv);
    }
    // Reached only through a break, so id still holds the lookup that returned null, for example
    // R.id.progress when contentLayout and nameTv were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
