/*
 * Holds the views of the item_emoji_layout layout: a LinearLayout root and one required
 * FilterImageView. inflate builds the view tree and passes it to bind. bind looks up the image,
 * fails with the missing id's name if it is absent, and otherwise stores the references in an
 * immutable holder.
 */
package com.chat.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.R;
import com.chat.base.ui.components.FilterImageView;

public final class ItemEmojiLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FilterImageView emojiIv;

  @NonNull
  public final LinearLayout itemContainer;

  private ItemEmojiLayoutBinding(@NonNull LinearLayout rootView, @NonNull FilterImageView emojiIv,
      @NonNull LinearLayout itemContainer) {
    this.rootView = rootView;
    this.emojiIv = emojiIv;
    this.itemContainer = itemContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEmojiLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEmojiLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_emoji_layout, parent, false);
    // With attachToParent true the parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEmojiLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id to the error below.
    int id;
    missingId: {
      id = R.id.emojiIv;
      FilterImageView emojiIv = ViewBindings.findChildViewById(rootView, id);
      if (emojiIv == null) {
        break missingId;
      }

      // itemContainer is the root itself rather than a lookup, because findChildViewById searches
      // only the root's descendants and never matches the root. As a result, itemContainer and
      // getRoot() return the same object.
      LinearLayout itemContainer = (LinearLayout) rootView;

      return new ItemEmojiLayoutBinding((LinearLayout) rootView, emojiIv, itemContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
