/*
 * Wraps the inflated chat_item_img layout in an object whose public fields point straight at its
 * views, so callers need no repeated lookups. Either inflate overload reads the layout and hands
 * the root to bind, and bind can also be called alone on a view inflated elsewhere. bind resolves
 * every required child in a fixed order and fails fast with the missing id's resource name. The
 * root doubles as contentLayout.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.FilterImageView;
import com.chat.base.views.CircularProgressView;
import com.chat.base.views.blurview.ShapeBlurView;
import com.chat.uikit.R;

public final class ChatItemImgBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeBlurView blurView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextView customerImageRetry;

  @NonNull
  public final FrameLayout imageLayout;

  @NonNull
  public final FilterImageView imageView;

  @NonNull
  public final FrameLayout otherLayout;

  @NonNull
  public final TextView progressTv;

  @NonNull
  public final CircularProgressView progressView;

  private ChatItemImgBinding(@NonNull LinearLayout rootView, @NonNull ShapeBlurView blurView,
      @NonNull LinearLayout contentLayout, @NonNull TextView customerImageRetry,
      @NonNull FrameLayout imageLayout, @NonNull FilterImageView imageView,
      @NonNull FrameLayout otherLayout, @NonNull TextView progressTv,
      @NonNull CircularProgressView progressView) {
    this.rootView = rootView;
    this.blurView = blurView;
    this.contentLayout = contentLayout;
    this.customerImageRetry = customerImageRetry;
    this.imageLayout = imageLayout;
    this.imageView = imageView;
    this.otherLayout = otherLayout;
    this.progressTv = progressTv;
    this.progressView = progressView;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemImgBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemImgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent lets the root's XML layout params be resolved for that parent,
    // while false leaves attaching to the separate step below.
    View root = inflater.inflate(R.layout.chat_item_img, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemImgBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break leaves id naming the first missing
    // view and the code after the block can report it.
    missingId: {
      id = R.id.blurView;
      ShapeBlurView blurView = ViewBindings.findChildViewById(rootView, id);
      if (blurView == null) {
        break missingId;
      }

      // findChildViewById searches only beneath rootView, never rootView itself, so this field is
      // the root cast to LinearLayout; a root of another type throws ClassCastException.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.customerImageRetry;
      TextView customerImageRetry = ViewBindings.findChildViewById(rootView, id);
      if (customerImageRetry == null) {
        break missingId;
      }

      id = R.id.imageLayout;
      FrameLayout imageLayout = ViewBindings.findChildViewById(rootView, id);
      if (imageLayout == null) {
        break missingId;
      }

      id = R.id.imageView;
      FilterImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.otherLayout;
      FrameLayout otherLayout = ViewBindings.findChildViewById(rootView, id);
      if (otherLayout == null) {
        break missingId;
      }

      id = R.id.progressTv;
      TextView progressTv = ViewBindings.findChildViewById(rootView, id);
      if (progressTv == null) {
        break missingId;
      }

      id = R.id.progressView;
      CircularProgressView progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      return new ChatItemImgBinding((LinearLayout) rootView, blurView, contentLayout,
          customerImageRetry, imageLayout, imageView, otherLayout, progressTv, progressView);
    }
    // Reached only through a break: for example, if imageView is absent, id still holds
    // R.id.imageView and the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
