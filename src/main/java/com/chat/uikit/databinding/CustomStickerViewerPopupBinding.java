/*
 * Wraps the custom sticker viewer popup layout, whose FrameLayout root is the only view it
 * exposes. inflate creates the view and bind wraps it without looking up any child.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

public final class CustomStickerViewerPopupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private CustomStickerViewerPopupBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomStickerViewerPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root's layout_* attributes get no layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomStickerViewerPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, as the view is added by hand.
    View root = inflater.inflate(R.layout.custom_sticker_viewer_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomStickerViewerPopupBinding bind(@NonNull View rootView) {
    // Checked despite the @NonNull annotation, so null fails with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any FrameLayout is accepted as-is; any other root type throws ClassCastException here.
    return new CustomStickerViewerPopupBinding((FrameLayout) rootView);
  }
}
