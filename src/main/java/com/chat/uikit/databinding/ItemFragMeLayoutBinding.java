/*
 * Gives typed, final references to the root and four child views of the item_frag_me_layout
 * layout. inflate builds the tree and passes it to bind, which finds bottomView, descTv, imageView
 * and nameTv in that order. bind stops at the first missing view; otherwise it builds the binding
 * with the root cast to LinearLayout.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ItemFragMeLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed only as View, so whatever view carries this id in the layout satisfies the lookup.
   */
  @NonNull
  public final View bottomView;

  @NonNull
  public final TextView descTv;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final TextView nameTv;

  private ItemFragMeLayoutBinding(@NonNull LinearLayout rootView, @NonNull View bottomView,
      @NonNull TextView descTv, @NonNull AppCompatImageView imageView, @NonNull TextView nameTv) {
    this.rootView = rootView;
    this.bottomView = bottomView;
    this.descTv = descTv;
    this.imageView = imageView;
    this.nameTv = nameTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFragMeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done with addView after inflation, not by the inflater, and needs a non-null
   * parent when attachToParent is true.
   */
  @NonNull
  public static ItemFragMeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_frag_me_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFragMeLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this block by break means one lookup returned null, and id then holds that view's
    // id.
    missingId: {
      id = R.id.bottomView;
      View bottomView = ViewBindings.findChildViewById(rootView, id);
      if (bottomView == null) {
        break missingId;
      }

      id = R.id.descTv;
      TextView descTv = ViewBindings.findChildViewById(rootView, id);
      if (descTv == null) {
        break missingId;
      }

      id = R.id.imageView;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      return new ItemFragMeLayoutBinding((LinearLayout) rootView, bottomView, descTv, imageView,
          nameTv);
    }
    // Example: if only nameTv is absent, the three earlier lookups succeed, id is R.id.nameTv, and
    // the NullPointerException names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
