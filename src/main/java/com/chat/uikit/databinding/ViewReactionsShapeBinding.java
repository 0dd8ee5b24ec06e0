/*
 * Wraps the reaction shape view: an RLottieImageView and a length TextView inside a FrameLayout
 * root. Both inflate overloads pass the root to bind, which resolves each child by id or throws
 * with the name of the first missing one.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

import org.telegram.ui.Components.RLottieImageView;

public final class ViewReactionsShapeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RLottieImageView ivReaction1;

  @NonNull
  public final TextView tvLen;

  private ViewReactionsShapeBinding(@NonNull FrameLayout rootView,
      @NonNull RLottieImageView ivReaction1, @NonNull TextView tvLen) {
    this.rootView = rootView;
    this.ivReaction1 = ivReaction1;
    this.tvLen = tvLen;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewReactionsShapeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewReactionsShapeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached makes inflate return this layout's root for bind; the manual addView
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_reactions_shape, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewReactionsShapeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run ivReaction1 first, then tvLen; id is updated before each so a break leaves the
    // missing view's id.
    missingId: {
      id = R.id.ivReaction1;
      RLottieImageView ivReaction1 = ViewBindings.findChildViewById(rootView, id);
      if (ivReaction1 == null) {
        break missingId;
      }

      id = R.id.tvLen;
      TextView tvLen = ViewBindings.findChildViewById(rootView, id);
      if (tvLen == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only once both children are found; any other root type
      // throws ClassCastException.
      return new ViewReactionsShapeBinding((FrameLayout) rootView, ivReaction1, tvLen);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
