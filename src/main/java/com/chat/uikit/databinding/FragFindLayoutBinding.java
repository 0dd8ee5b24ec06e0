/*
 * Holds the views of frag_find_layout. inflate creates the tree, and bind looks up each child by
 * id in a fixed order, stopping at the first one absent. Only a complete set reaches the private
 * constructor, so callers never see a partly filled binding.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import com.chat.uikit.R;

/**
 * Holds the views of frag_find_layout. All fields are non-null once bind returns.
 */
public final class FragFindLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView addIV;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final TextView textView;

  private FragFindLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView addIV, @NonNull RecyclerView recyclerView, @NonNull SmartRefreshLayout refreshLayout, @NonNull TextView textView) {
    this.rootView = rootView;
    this.addIV = addIV;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragFindLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the tree without a parent; the caller adds getRoot() where it belongs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragFindLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false the inflater returns the layout's root, which bind requires. Attachment is
    // done by hand afterwards, and only when requested.
    View root = inflater.inflate(R.layout.frag_find_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The first view that is absent stops the lookups; its id name goes into the NullPointerException.
   */
  @NonNull
  public static FragFindLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id, so when a break exits the block, id names the view that
    // failed. For example, if only textView is missing, the first three lookups pass and the
    // exception names R.id.textView.
    missingId: {
      id = R.id.addIV;
      ImageView addIV = ViewBindings.findChildViewById(rootView, id);
      if (addIV == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a different root type throws ClassCastException instead
      // of the missing-view error.
      return new FragFindLayoutBinding((LinearLayout) rootView, addIV, recyclerView, refreshLayout, textView);
    }
    // Reached only through a break: the resource name of the failed id goes into the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
