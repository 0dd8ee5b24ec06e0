/*
 * Gives typed, final references to the root and five child views of the item_group_member_layout
 * layout, whose root is a RelativeLayout rather than a LinearLayout. inflate builds the tree and
 * passes it to bind. bind finds each child by id in a fixed order and throws on the first one
 * absent; otherwise the root, cast to RelativeLayout, and the five views go to the private
 * constructor.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;

public final class ItemGroupMemberLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final AppCompatImageView handlerIv;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final TextView roleTv;

  @NonNull
  public final LinearLayout userLayout;

  private ItemGroupMemberLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarView avatarView, @NonNull AppCompatImageView handlerIv,
      @NonNull TextView nameTv, @NonNull TextView roleTv, @NonNull LinearLayout userLayout) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.handlerIv = handlerIv;
    this.nameTv = nameTv;
    this.roleTv = roleTv;
    this.userLayout = userLayout;
  }

  /**
   * Returns the RelativeLayout root, the same object bind was given.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupMemberLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching happens through addView after inflation, never inside the inflater, and needs a
   * non-null parent when attachToParent is true.
   */
  @NonNull
  public static ItemGroupMemberLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_group_member_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupMemberLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup sets id first, so after a break id identifies the view that was missing.
    missingId: {
      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.handlerIv;
      AppCompatImageView handlerIv = ViewBindings.findChildViewById(rootView, id);
      if (handlerIv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.roleTv;
      TextView roleTv = ViewBindings.findChildViewById(rootView, id);
      if (roleTv == null) {
        break missingId;
      }

      id = R.id.userLayout;
      LinearLayout userLayout = ViewBindings.findChildViewById(rootView, id);
      if (userLayout == null) {
        break missingId;
      }

      // The cast expects a RelativeLayout root; a root of any other type fails here with
      // ClassCastException.
      return new ItemGroupMemberLayoutBinding((RelativeLayout) rootView, avatarView, handlerIv,
          nameTv, roleTv, userLayout);
    }
    // Example: if avatarView and handlerIv are found but nameTv is not, the message names nameTv,
    // and roleTv and userLayout are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
