/*
 * Gives typed fields for the sticker detail layout's views. inflate always inflates detached and
 * then adds the root itself when attachToParent is set. bind looks up each required child by id
 * and fails fast with the first missing id's resource name.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

/**
 * View binding for act_sticker_detail_layout. rootLayout is the root LinearLayout, which also
 * holds the included title bar.
 */
public final class ActStickerDetailLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addBtn;

  @NonNull
  public final TextView descTv;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final RecyclerView rcyStickerDetail;

  @NonNull
  public final LinearLayout rootLayout;

  private ActStickerDetailLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button addBtn,
      @NonNull TextView descTv, @NonNull TextView nameTv, @NonNull RecyclerView rcyStickerDetail,
      @NonNull LinearLayout rootLayout) {
    this.rootView = rootView;
    this.addBtn = addBtn;
    this.descTv = descTv;
    this.nameTv = nameTv;
    this.rcyStickerDetail = rcyStickerDetail;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActStickerDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActStickerDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so the result is the layout's own root, which is then
    // added by hand. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.act_sticker_detail_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActStickerDetailLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: a lookup that returns null breaks out with id still holding that view's id,
    // and the code after the block turns it into a name for the exception.
    missingId: {
      id = R.id.addBtn;
      Button addBtn = ViewBindings.findChildViewById(rootView, id);
      if (addBtn == null) {
        break missingId;
      }

      id = R.id.descTv;
      TextView descTv = ViewBindings.findChildViewById(rootView, id);
      if (descTv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.rcyStickerDetail;
      RecyclerView rcyStickerDetail = ViewBindings.findChildViewById(rootView, id);
      if (rcyStickerDetail == null) {
        break missingId;
      }

      // This is the same object that getRoot returns. A root of another type fails this cast with
      // ClassCastException rather than the missing-view error.
      LinearLayout rootLayout = (LinearLayout) rootView;

      return new ActStickerDetailLayoutBinding((LinearLayout) rootView, addBtn, descTv, nameTv,
          rcyStickerDetail, rootLayout);
    }
    // Reached only after a break. getResourceName gives the package:type/entry form of the missing
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
