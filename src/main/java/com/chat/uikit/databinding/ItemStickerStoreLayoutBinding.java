/*
 * Binds one row whose LinearLayout root holds a MaterialButton, two TextViews, a nested
 * LinearLayout and a StickerView. inflate builds the view tree and hands it to bind, and bind may
 * also be called on a view that was inflated elsewhere. bind resolves the five children in a fixed
 * order and either returns an instance with every field filled or throws. No partly bound instance
 * is ever returned, so callers can touch any field right away.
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
import com.chat.uikit.chat.sticker.views.StickerView;
import com.google.android.material.button.MaterialButton;

public final class ItemStickerStoreLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addBtn;

  @NonNull
  public final TextView descTv;

  /**
   * Looked up by id below the root, so it is a separate view from rootView even though both are
   * LinearLayouts.
   */
  @NonNull
  public final LinearLayout llyContent;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final StickerView stickerTitle;

  /**
   * Private, so bind is the only creator; descTv and nameTv share a type, so their argument order
   * must match the fields, because a swap would still compile.
   */
  private ItemStickerStoreLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton addBtn, @NonNull TextView descTv, @NonNull LinearLayout llyContent,
      @NonNull TextView nameTv, @NonNull StickerView stickerTitle) {
    this.rootView = rootView;
    this.addBtn = addBtn;
    this.descTv = descTv;
    this.llyContent = llyContent;
    this.nameTv = nameTv;
    this.stickerTitle = stickerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStickerStoreLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStickerStoreLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params to the inflated root; attachment happens via addView,
    // which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_sticker_store_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStickerStoreLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.addBtn;
      MaterialButton addBtn = ViewBindings.findChildViewById(rootView, id);
      if (addBtn == null) {
        break missingId;
      }

      id = R.id.descTv;
      TextView descTv = ViewBindings.findChildViewById(rootView, id);
      if (descTv == null) {
        break missingId;
      }

      id = R.id.llyContent;
      LinearLayout llyContent = ViewBindings.findChildViewById(rootView, id);
      if (llyContent == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      // Checked last; with only stickerTitle absent, the four earlier views are found, id is left
      // at R.id.stickerTitle and the error names that id.
      id = R.id.stickerTitle;
      StickerView stickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (stickerTitle == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose root is not a LinearLayout throws
      // ClassCastException here instead of the missing-view error.
      return new ItemStickerStoreLayoutBinding((LinearLayout) rootView, addBtn, descTv, llyContent,
          nameTv, stickerTitle);
    }
    // Only a break leads here, so id is always the id of the absent view, and getResourceName
    // renders it as package:type/entry text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
