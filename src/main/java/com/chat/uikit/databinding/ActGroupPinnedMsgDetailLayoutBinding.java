/*
 * Binds act_group_pinned_msg_detail_layout to a holder that exposes its list and a text view.
 * inflate builds the tree. bind then finds recyclerView and tvPinnedClear under the root and keeps
 * them with the root. bind throws rather than return a partial holder, so every field can be used
 * without null checks.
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

import com.chat.uikit.R;

public final class ActGroupPinnedMsgDetailLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView tvPinnedClear;

  private ActGroupPinnedMsgDetailLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull TextView tvPinnedClear) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.tvPinnedClear = tvPinnedClear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActGroupPinnedMsgDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActGroupPinnedMsgDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still uses parent to derive the root's layout params.
    // Because of the manual addView that follows, a true flag with a null parent fails with
    // NullPointerException.
    View root = inflater.inflate(R.layout.act_group_pinned_msg_detail_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActGroupPinnedMsgDetailLayoutBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.recyclerView;
      // Lookups run in field order, so when both views are absent the reported id is recyclerView,
      // not tvPinnedClear.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tvPinnedClear;
      TextView tvPinnedClear = ViewBindings.findChildViewById(rootView, id);
      if (tvPinnedClear == null) {
        break missingId;
      }

      return new ActGroupPinnedMsgDetailLayoutBinding((LinearLayout) rootView, recyclerView,
          tvPinnedClear);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
