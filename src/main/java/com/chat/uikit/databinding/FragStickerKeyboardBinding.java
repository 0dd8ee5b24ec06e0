/*
 * Binds frag_sticker_keyboard, whose whole tree is one RecyclerView. bind does no child lookup: it
 * casts the root and stores the same object in both fields, so getRoot() and recyclerView always
 * return the same instance.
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

/**
 * View binding for frag_sticker_keyboard: the layout is a single RecyclerView, which is both the
 * root and recyclerView.
 */
public final class FragStickerKeyboardBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private FragStickerKeyboardBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragStickerKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the caller is the one who places getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragStickerKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the returned view as the RecyclerView root; addView runs only when
    // attachToParent is true and then needs a parent.
    View root = inflater.inflate(R.layout.frag_sticker_keyboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragStickerKeyboardBinding bind(@NonNull View rootView) {
    // A null view fails at once with a NullPointerException carrying "rootView", before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A root that is not a RecyclerView throws ClassCastException here.
    RecyclerView recyclerView = (RecyclerView) rootView;
    return new FragStickerKeyboardBinding(recyclerView, recyclerView);
  }
}
