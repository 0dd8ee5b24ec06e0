/*
 * Holds an inflated item_msg_reactions_user_layout: a LinearLayout root with an AvatarView, an
 * RLottieImageView and a name TextView. inflate either leaves the new view detached or adds it to
 * the given parent, then passes it to bind. bind resolves the three children and wraps them with
 * the root in one holder.
 */
package com.chat.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.R;
import com.chat.base.ui.components.AvatarView;

import org.telegram.ui.Components.RLottieImageView;

public final class ItemMsgReactionsUserLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final RLottieImageView imageView;

  @NonNull
  public final TextView nameTv;

  private ItemMsgReactionsUserLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarView avatarView, @NonNull RLottieImageView imageView,
      @NonNull TextView nameTv) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.imageView = imageView;
    this.nameTv = nameTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgReactionsUserLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgReactionsUserLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can apply its layout params. The view is attached
    // below solely when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_msg_reactions_user_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgReactionsUserLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id to the error below.
    int id;
    // Checks run in the order avatarView, imageView, nameTv. findChildViewById searches only below
    // the root, so an id placed on the root itself would not satisfy any of them.
    missingId: {
      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.imageView;
      RLottieImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      // Reached only after all three lookups return non-null, which the @NonNull fields rely on.
      // The root cast throws ClassCastException for a root that is not a LinearLayout.
      return new ItemMsgReactionsUserLayoutBinding((LinearLayout) rootView, avatarView, imageView,
          nameTv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
