/*
 * Wraps the views of the sticker popup layout, holding typed references to its add button, close
 * and share icons, sticker list, title and root LinearLayout. Both inflate overloads build the
 * view tree and pass its root to bind, which looks up each child by id and fails fast with the
 * name of the first id it cannot find.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

/**
 * The root must be a LinearLayout; bind casts it without checking and would throw
 * ClassCastException for any other view type.
 */
public final class PopStickerLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAdd;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivShare;

  @NonNull
  public final RecyclerView rcyStickerPop;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final TextView tvTitle;

  private PopStickerLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button btnAdd,
      @NonNull ImageView ivClose, @NonNull ImageView ivShare,
      @NonNull RecyclerView rcyStickerPop, @NonNull LinearLayout rootLayout,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.ivClose = ivClose;
    this.ivShare = ivShare;
    this.rcyStickerPop = rcyStickerPop;
    this.rootLayout = rootLayout;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopStickerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout's root gets no LayoutParams from a container, so the caller must
    // set them or add it somewhere that supplies defaults.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopStickerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false always returns the layout's own root, which bind needs;
    // passing true would return the parent instead. Attaching is then done by hand, so
    // attachToParent true needs a non-null parent or addView throws.
    View root = inflater.inflate(R.layout.pop_sticker_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopStickerLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so breaking out leaves the id of the view that
    // was missing. Lookups run in the order btnAdd, ivClose, ivShare, rcyStickerPop, tvTitle, and
    // only the first missing one is reported.
    missingId: {
      id = R.id.btnAdd;
      Button btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.ivShare;
      ImageView ivShare = ViewBindings.findChildViewById(rootView, id);
      if (ivShare == null) {
        break missingId;
      }

      id = R.id.rcyStickerPop;
      RecyclerView rcyStickerPop = ViewBindings.findChildViewById(rootView, id);
      if (rcyStickerPop == null) {
        break missingId;
      }

      // rootLayout is the root itself, not a child, so it is the same object that getRoot returns.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new PopStickerLayoutBinding((LinearLayout) rootView, btnAdd, ivClose, ivShare,
          rcyStickerPop, rootLayout, tvTitle);
    }
    // Turns the remembered numeric id into its resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
