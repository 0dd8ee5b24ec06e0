/*
 * Gives typed, final references to the root and eight child views of the item_group_contact
 * layout, one of them an AvatarView from the base UI components. inflate builds the tree from
 * R.layout.item_group_contact and hands it to bind. bind looks up each child by id in a fixed
 * order and reports the first missing one with a NullPointerException. Otherwise it passes the
 * root, cast to LinearLayout, and all eight views to the private constructor, so a built binding
 * never has a null field.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;

public final class ItemGroupContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final TextView creatorTagTv;

  @NonNull
  public final ImageView expandIcon;

  @NonNull
  public final LinearLayout groupLayout;

  @NonNull
  public final TextView memberCountTv;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final LinearLayout sectionLayout;

  @NonNull
  public final TextView sectionTitleTv;

  private ItemGroupContactBinding(@NonNull LinearLayout rootView, @NonNull AvatarView avatarView,
      @NonNull TextView creatorTagTv, @NonNull ImageView expandIcon,
      @NonNull LinearLayout groupLayout, @NonNull TextView memberCountTv,
      @NonNull TextView nameTv, @NonNull LinearLayout sectionLayout,
      @NonNull TextView sectionTitleTv) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.creatorTagTv = creatorTagTv;
    this.expandIcon = expandIcon;
    this.groupLayout = groupLayout;
    this.memberCountTv = memberCountTv;
    this.nameTv = nameTv;
    this.sectionLayout = sectionLayout;
    this.sectionTitleTv = sectionTitleTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is never asked to attach. With attachToParent true, the root is added by addView
   * afterward, so parent must then be non-null.
   */
  @NonNull
  public static ItemGroupContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_group_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupContactBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned just before each lookup, so a break leaves it naming the first view, in this
    // order, that was not found.
    missingId: {
      id = R.id.avatarView;
      // The result is typed by the variable it is assigned to, so a view with this id that is not
      // an AvatarView throws ClassCastException here rather than being treated as missing.
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.creatorTagTv;
      TextView creatorTagTv = ViewBindings.findChildViewById(rootView, id);
      if (creatorTagTv == null) {
        break missingId;
      }

      id = R.id.expandIcon;
      ImageView expandIcon = ViewBindings.findChildViewById(rootView, id);
      if (expandIcon == null) {
        break missingId;
      }

      id = R.id.groupLayout;
      LinearLayout groupLayout = ViewBindings.findChildViewById(rootView, id);
      if (groupLayout == null) {
        break missingId;
      }

      id = R.id.memberCountTv;
      TextView memberCountTv = ViewBindings.findChildViewById(rootView, id);
      if (memberCountTv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.sectionLayout;
      LinearLayout sectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (sectionLayout == null) {
        break missingId;
      }

      id = R.id.sectionTitleTv;
      TextView sectionTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitleTv == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null; the root cast fails with
      // ClassCastException if the layout's root is not a LinearLayout.
      return new ItemGroupContactBinding((LinearLayout) rootView, avatarView, creatorTagTv,
          expandIcon, groupLayout, memberCountTv, nameTv, sectionLayout, sectionTitleTv);
    }
    // Example: if avatarView through memberCountTv are found and nameTv is not, the message
    // carries nameTv's resource name, and sectionLayout and sectionTitleTv are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
