/*
 * Holds the views of frag_moment_layout: an empty-state group, a progress bar, a list, a publish
 * card and a pull-to-refresh layout. inflate produces the tree and bind resolves each field by id
 * beneath the root. bind returns a binding only after all of them are found, otherwise it throws
 * naming the first missing id. Callers then use the public final fields directly.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import com.chat.uikit.R;

/**
 * Holds the views of frag_moment_layout. All fields are non-null once bind returns.
 */
public final class FragMomentLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout emptyLayout;

  @NonNull
  public final TextView emptyActionTv;

  @NonNull
  public final TextView emptyTitleTv;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final RecyclerView momentRv;

  @NonNull
  public final LinearLayout publishCard;

  @NonNull
  public final TextView publishTv;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  private FragMomentLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout emptyLayout, @NonNull TextView emptyActionTv, @NonNull TextView emptyTitleTv, @NonNull ProgressBar loadingView, @NonNull RecyclerView momentRv, @NonNull LinearLayout publishCard, @NonNull TextView publishTv, @NonNull SmartRefreshLayout refreshLayout) {
    this.rootView = rootView;
    this.emptyLayout = emptyLayout;
    this.emptyActionTv = emptyActionTv;
    this.emptyTitleTv = emptyTitleTv;
    this.loadingView = loadingView;
    this.momentRv = momentRv;
    this.publishCard = publishCard;
    this.publishTv = publishTv;
    this.refreshLayout = refreshLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragMomentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation: no layout params come from a parent, and the caller decides where the
    // root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragMomentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false so the inflater returns this layout's root; a true attachToParent
    // then adds it to parent, which must not be null.
    View root = inflater.inflate(R.layout.frag_moment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The first view that is absent stops the lookups; its id name goes into the NullPointerException.
   */
  @NonNull
  public static FragMomentLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in field order, from emptyLayout through refreshLayout. The first that
    // returns null breaks out with id set to that view's id, and the later lookups are skipped.
    // For example, if loadingView is absent, emptyLayout, emptyActionTv and emptyTitleTv were
    // found, and the message names R.id.loadingView.
    missingId: {
      id = R.id.emptyLayout;
      // emptyLayout is looked up as a LinearLayout. If the view with this id has another type, the
      // assignment fails with a ClassCastException rather than the missing-view error.
      LinearLayout emptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      id = R.id.emptyActionTv;
      TextView emptyActionTv = ViewBindings.findChildViewById(rootView, id);
      if (emptyActionTv == null) {
        break missingId;
      }

      id = R.id.emptyTitleTv;
      TextView emptyTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitleTv == null) {
        break missingId;
      }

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

      id = R.id.publishCard;
      LinearLayout publishCard = ViewBindings.findChildViewById(rootView, id);
      if (publishCard == null) {
        break missingId;
      }

      id = R.id.publishTv;
      TextView publishTv = ViewBindings.findChildViewById(rootView, id);
      if (publishTv == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned views. The root must be a LinearLayout or the
      // cast throws.
      return new FragMomentLayoutBinding((LinearLayout) rootView, emptyLayout, emptyActionTv, emptyTitleTv, loadingView, momentRv, publishCard, publishTv, refreshLayout);
    }
    // id still holds the failed lookup's id here, and getResourceName gives its readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
