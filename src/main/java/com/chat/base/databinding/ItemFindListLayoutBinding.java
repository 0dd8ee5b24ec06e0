/*
 * Binds the item_find_list_layout row: a LinearLayout root with five required children, namely an
 * avatar, two inner LinearLayouts, a title TextView and an image. inflate creates the tree,
 * optionally adds it to the parent, and hands it to bind. bind resolves each child in a fixed
 * order and returns a holder of final references. The holder keeps no other state, so each
 * inflated tree needs its own binding.
 */
package com.chat.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.R;
import com.chat.base.ui.components.AvatarView;

public final class ItemFindListLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView findIV;

  @NonNull
  public final LinearLayout findItemLayout;

  @NonNull
  public final TextView findTitle;

  @NonNull
  public final AppCompatImageView selectAccountIV;

  @NonNull
  public final LinearLayout selectAccountLayout;

  private ItemFindListLayoutBinding(@NonNull LinearLayout rootView, @NonNull AvatarView findIV,
      @NonNull LinearLayout findItemLayout, @NonNull TextView findTitle,
      @NonNull AppCompatImageView selectAccountIV,
      @NonNull LinearLayout selectAccountLayout) {
    this.rootView = rootView;
    this.findIV = findIV;
    this.findItemLayout = findItemLayout;
    this.findTitle = findTitle;
    this.selectAccountIV = selectAccountIV;
    this.selectAccountLayout = selectAccountLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFindListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFindListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so the inflater only borrows the parent's layout params. Adding the view is
    // done separately below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_find_list_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFindListLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id to the error below.
    int id;
    // The id is reassigned before each lookup, so when several views are missing the error names
    // the first one in this order: findIV, findItemLayout, findTitle, selectAccountIV,
    // selectAccountLayout.
    missingId: {
      id = R.id.findIV;
      AvatarView findIV = ViewBindings.findChildViewById(rootView, id);
      if (findIV == null) {
        break missingId;
      }

      id = R.id.findItemLayout;
      LinearLayout findItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (findItemLayout == null) {
        break missingId;
      }

      id = R.id.findTitle;
      TextView findTitle = ViewBindings.findChildViewById(rootView, id);
      if (findTitle == null) {
        break missingId;
      }

      id = R.id.selectAccountIV;
      AppCompatImageView selectAccountIV = ViewBindings.findChildViewById(rootView, id);
      if (selectAccountIV == null) {
        break missingId;
      }

      id = R.id.selectAccountLayout;
      LinearLayout selectAccountLayout = ViewBindings.findChildViewById(rootView, id);
      if (selectAccountLayout == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed. The root cast fails with ClassCastException if
      // the view's root is not a LinearLayout.
      return new ItemFindListLayoutBinding((LinearLayout) rootView, findIV, findItemLayout,
          findTitle, selectAccountIV, selectAccountLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
