/*
 * Holds the views of frag_feed_layout. inflate builds the view tree and passes its root to bind.
 * bind finds each required child by id under that root and hands them all to the private
 * constructor, so an instance exists only when every lookup succeeded.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Holds the views of frag_feed_layout; the root itself is feedRoot.
 */
public final class FragFeedLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout feedRoot;

  @NonNull
  public final TextView emptyTv;

  @NonNull
  public final TextView feedHeader;

  @NonNull
  public final RecyclerView feedRv;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  private FragFeedLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyTv, @NonNull TextView feedHeader, @NonNull RecyclerView feedRv, @NonNull SmartRefreshLayout refreshLayout) {
    this.rootView = rootView;
    // feedRoot is not looked up in bind; both fields hold the same LinearLayout.
    this.feedRoot = rootView;
    this.emptyTv = emptyTv;
    this.feedHeader = feedHeader;
    this.feedRv = feedRv;
    this.refreshLayout = refreshLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragFeedLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a tree with no parent, so no parent layout params are applied; the caller places
    // getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragFeedLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflate without attaching so the returned view is this layout's root; addView then needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.frag_feed_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The first view that is absent stops the lookups; its id name goes into the NullPointerException.
   */
  @NonNull
  public static FragFeedLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves the labeled block before the return, with id still holding the id that was
    // not found. For example, if feedHeader is absent, emptyTv has passed and id equals
    // R.id.feedHeader when the throw below runs.
    missingId: {
      id = R.id.emptyTv;
      TextView emptyTv = ViewBindings.findChildViewById(rootView, id);
      if (emptyTv == null) {
        break missingId;
      }

      id = R.id.feedHeader;
      TextView feedHeader = ViewBindings.findChildViewById(rootView, id);
      if (feedHeader == null) {
        break missingId;
      }

      id = R.id.feedRv;
      RecyclerView feedRv = ViewBindings.findChildViewById(rootView, id);
      if (feedRv == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root throws
      // ClassCastException here.
      return new FragFeedLayoutBinding((LinearLayout) rootView, emptyTv, feedHeader, feedRv, refreshLayout);
    }
    // getResourceName turns the failed int id into its full resource name, so the message names
    // the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
