/*
 * Holds the three TextViews of item_common_country_code_layout under a LinearLayout root. inflate
 * builds the tree and bind resolves initialTv, nameTv and zoneTv by id in that order. bind returns
 * a holder only when all three exist; otherwise it throws naming the first id not found.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;

public final class ItemCommonCountryCodeLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView initialTv;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final TextView zoneTv;

  private ItemCommonCountryCodeLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView initialTv, @NonNull TextView nameTv, @NonNull TextView zoneTv) {
    this.rootView = rootView;
    this.initialTv = initialTv;
    this.nameTv = nameTv;
    this.zoneTv = zoneTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommonCountryCodeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives no parent, so the root is not attached and receives no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommonCountryCodeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here and addView below attaches instead; attachToParent true with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.item_common_country_code_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommonCountryCodeLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Example: if nameTv and zoneTv are both missing, id equals R.id.nameTv when the block exits,
    // so the message names nameTv.
    missingId: {
      id = R.id.initialTv;
      TextView initialTv = ViewBindings.findChildViewById(rootView, id);
      if (initialTv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.zoneTv;
      TextView zoneTv = ViewBindings.findChildViewById(rootView, id);
      if (zoneTv == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, even when all three children
      // were found.
      return new ItemCommonCountryCodeLayoutBinding((LinearLayout) rootView, initialTv, nameTv,
          zoneTv);
    }
    // Only reached by a break, where id belongs to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
