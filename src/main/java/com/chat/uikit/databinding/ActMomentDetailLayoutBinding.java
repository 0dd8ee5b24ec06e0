/*
 * Wraps the act_moment_detail_layout resource, exposing its ProgressBar and RecyclerView as final
 * fields next to the LinearLayout root. The inflate overloads feed the inflated root to bind,
 * which finds both IDs and throws, naming the first one missing.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ActMomentDetailLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final RecyclerView momentRv;

  private ActMomentDetailLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar loadingView, @NonNull RecyclerView momentRv) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.momentRv = momentRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActMomentDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMomentDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the returned view as the layout's own root; attaching, when asked,
    // happens through addView on parent, which must then be non-null.
    View root = inflater.inflate(R.layout.act_moment_detail_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActMomentDetailLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its resource ID.
    int id;
    missingId: {
      // loadingView is checked before momentRv, so if both were absent only loadingView is named
      // in the exception.
      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.momentRv;
      RecyclerView momentRv = ViewBindings.findChildViewById(rootView, id);
      if (momentRv == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout; a different root type throws on this cast after
      // both lookups pass.
      return new ActMomentDetailLayoutBinding((LinearLayout) rootView, loadingView, momentRv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
