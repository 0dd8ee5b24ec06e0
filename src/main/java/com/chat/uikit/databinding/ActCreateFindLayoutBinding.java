/*
 * Gives typed access to the four views of act_create_find_layout, namely an ImageView, two
 * AppCompatEditText fields and a MaterialButton under a LinearLayout root. The one-argument
 * inflate delegates to the three-argument overload, which inflates unattached, optionally adds the
 * root to a parent and then calls bind. bind looks each view up by id and either returns a
 * complete instance or throws NullPointerException naming the first id it could not find.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;
import com.google.android.material.button.MaterialButton;

public final class ActCreateFindLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView addImageIV;

  @NonNull
  public final AppCompatEditText addressET;

  @NonNull
  public final AppCompatEditText nameET;

  @NonNull
  public final MaterialButton saveBtn;

  /**
   * Only bind calls this, and only after all four lookups returned non-null views.
   */
  private ActCreateFindLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView addImageIV,
      @NonNull AppCompatEditText addressET, @NonNull AppCompatEditText nameET,
      @NonNull MaterialButton saveBtn) {
    this.rootView = rootView;
    this.addImageIV = addImageIV;
    this.addressET = addressET;
    this.nameET = nameET;
    this.saveBtn = saveBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActCreateFindLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActCreateFindLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.act_create_find_layout, parent, false);
    // parent must be non-null on this path; a null parent combined with attachToParent true makes
    // addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActCreateFindLayoutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // The order of lookups decides which id is reported: with addressET and saveBtn both absent,
      // the error names addressET.
      id = R.id.addImageIV;
      ImageView addImageIV = ViewBindings.findChildViewById(rootView, id);
      if (addImageIV == null) {
        break missingId;
      }

      id = R.id.addressET;
      AppCompatEditText addressET = ViewBindings.findChildViewById(rootView, id);
      if (addressET == null) {
        break missingId;
      }

      id = R.id.nameET;
      AppCompatEditText nameET = ViewBindings.findChildViewById(rootView, id);
      if (nameET == null) {
        break missingId;
      }

      id = R.id.saveBtn;
      MaterialButton saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      // All four views were found; the cast requires the layout's root element to be a
      // LinearLayout, otherwise ClassCastException is thrown.
      return new ActCreateFindLayoutBinding((LinearLayout) rootView, addImageIV, addressET, nameET,
          saveBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
