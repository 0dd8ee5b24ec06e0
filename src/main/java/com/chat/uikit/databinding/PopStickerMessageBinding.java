/*
 * Wraps a layout whose root view is itself the sticker message RecyclerView. Both inflate
 * overloads hand the inflated root to bind, which only casts it, since there are no child views to
 * look up.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

public final class PopStickerMessageBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView rcyStickerPopMessage;

  private PopStickerMessageBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView rcyStickerPopMessage) {
    this.rootView = rootView;
    this.rcyStickerPopMessage = rcyStickerPopMessage;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static PopStickerMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopStickerMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so inflate returns the RecyclerView root rather than the parent;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.pop_sticker_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopStickerMessageBinding bind(@NonNull View rootView) {
    // No lookup would fail on a null root here, so this explicit check is the only guard against
    // null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The field and the root are the same object; a root that is not a RecyclerView throws
    // ClassCastException.
    RecyclerView rcyStickerPopMessage = (RecyclerView) rootView;

    return new PopStickerMessageBinding((RecyclerView) rootView, rcyStickerPopMessage);
  }
}
