/*
 * Wraps the account-switch footer layout and exposes its add-account row. inflate creates the view
 * and passes it to bind, which looks up that row by id. If the row is missing, bind throws an
 * error naming the id, so a binding that exists always holds a non-null row.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class FootChangeAccountLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout under the root, distinct from the root, found by id in bind.
   */
  @NonNull
  public final LinearLayout addAccountLayout;

  private FootChangeAccountLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout addAccountLayout) {
    this.rootView = rootView;
    this.addAccountLayout = addAccountLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FootChangeAccountLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_* attributes yield no layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FootChangeAccountLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand; attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.foot_change_account_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FootChangeAccountLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below.
    int id;
    missingId: {
      id = R.id.addAccountLayout;
      // Looks below the root for the id; null means this layout has no such row.
      LinearLayout addAccountLayout = ViewBindings.findChildViewById(rootView, id);
      if (addAccountLayout == null) {
        break missingId;
      }

      // The root cast happens after the lookup, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new FootChangeAccountLayoutBinding((LinearLayout) rootView, addAccountLayout);
    }
    // id still holds addAccountLayout, the only lookup, and the message shows its readable
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
