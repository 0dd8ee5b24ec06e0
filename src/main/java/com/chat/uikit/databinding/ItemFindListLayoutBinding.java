/*
 * Gives typed, final references to the root and four child views of the item_find_list_layout
 * layout. inflate builds the tree from R.layout.item_find_list_layout and passes it to bind. bind
 * finds each child by id in a fixed order and fails on the first one absent; otherwise the root,
 * cast to LinearLayout, and the four views go to the private constructor.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ItemFindListLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final ImageView imageIV;

  @NonNull
  public final AppCompatImageView selectAccountIV;

  @NonNull
  public final TextView titleTV;

  private ItemFindListLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull ImageView imageIV,
      @NonNull AppCompatImageView selectAccountIV, @NonNull TextView titleTV) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.imageIV = imageIV;
    this.selectAccountIV = selectAccountIV;
    this.titleTV = titleTV;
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

  /**
   * Inflation never attaches by itself; a true attachToParent adds the root with addView afterward
   * and so needs a non-null parent.
   */
  @NonNull
  public static ItemFindListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_find_list_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFindListLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup, so a break leaves it naming the missing view, and the code
    // after this block reports it.
    missingId: {
      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.imageIV;
      ImageView imageIV = ViewBindings.findChildViewById(rootView, id);
      if (imageIV == null) {
        break missingId;
      }

      id = R.id.selectAccountIV;
      // The lookup's result type follows the variable, so a view with this id that is not an
      // AppCompatImageView fails here with ClassCastException instead of counting as missing.
      AppCompatImageView selectAccountIV = ViewBindings.findChildViewById(rootView, id);
      if (selectAccountIV == null) {
        break missingId;
      }

      id = R.id.titleTV;
      TextView titleTV = ViewBindings.findChildViewById(rootView, id);
      if (titleTV == null) {
        break missingId;
      }

      return new ItemFindListLayoutBinding((LinearLayout) rootView, contentLayout, imageIV,
          selectAccountIV, titleTV);
    }
    // Example: with contentLayout and imageIV found but selectAccountIV absent, the message names
    // selectAccountIV, and titleTV is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
