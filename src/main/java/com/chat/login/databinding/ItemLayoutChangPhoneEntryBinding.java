/*
 * Wraps item_layout_chang_phone_entry, whose binding holds no child views, only the LinearLayout
 * root. inflate builds the tree and bind checks the root for null before casting it.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.chat.login.R;

public final class ItemLayoutChangPhoneEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemLayoutChangPhoneEntryBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLayoutChangPhoneEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLayoutChangPhoneEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_layout_chang_phone_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLayoutChangPhoneEntryBinding bind(@NonNull View rootView) {
    // No id lookup dereferences rootView here, so this explicit check is what rejects null; a null
    // cast would otherwise succeed and getRoot would return null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException.
    return new ItemLayoutChangPhoneEntryBinding((LinearLayout) rootView);
  }
}
