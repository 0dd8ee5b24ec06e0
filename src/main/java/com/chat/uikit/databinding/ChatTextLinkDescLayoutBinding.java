/*
 * Wraps the link-preview layout: its text fields, cover and logo images, and an embedded
 * message-status block. inflate hands the new view to bind, which checks each child in a fixed
 * order and throws naming the first id it cannot find. The status block is found as a plain view
 * and then handed to WkMsgStatusLayoutBinding.bind, so that class checks the views nested inside
 * it.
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

import com.chat.base.databinding.WkMsgStatusLayoutBinding;
import com.chat.uikit.R;

public final class ChatTextLinkDescLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView linkContentTv;

  @NonNull
  public final AppCompatImageView linkCoverIv;

  @NonNull
  public final AppCompatImageView linkLogoIv;

  @NonNull
  public final TextView linkNameTv;

  @NonNull
  public final TextView linkTitleTv;

  /**
   * A nested binding rather than a view; reach the status view itself through its getRoot.
   */
  @NonNull
  public final WkMsgStatusLayoutBinding msgTimeView;

  private ChatTextLinkDescLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView linkContentTv, @NonNull AppCompatImageView linkCoverIv,
      @NonNull AppCompatImageView linkLogoIv, @NonNull TextView linkNameTv,
      @NonNull TextView linkTitleTv, @NonNull WkMsgStatusLayoutBinding msgTimeView) {
    this.rootView = rootView;
    this.linkContentTv = linkContentTv;
    this.linkCoverIv = linkCoverIv;
    this.linkLogoIv = linkLogoIv;
    this.linkNameTv = linkNameTv;
    this.linkTitleTv = linkTitleTv;
    this.msgTimeView = msgTimeView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatTextLinkDescLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes get no parent-built layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatTextLinkDescLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the parent only supplies layout params; attachToParent needs a
    // non-null parent, or addView fails.
    View root = inflater.inflate(R.layout.chat_text_link_desc_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatTextLinkDescLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below.
    int id;
    // id always names the lookup in progress, so a break on linkLogoIv makes the error name
    // linkLogoIv.
    missingId: {
      id = R.id.linkContentTv;
      TextView linkContentTv = ViewBindings.findChildViewById(rootView, id);
      if (linkContentTv == null) {
        break missingId;
      }

      id = R.id.linkCoverIv;
      AppCompatImageView linkCoverIv = ViewBindings.findChildViewById(rootView, id);
      if (linkCoverIv == null) {
        break missingId;
      }

      id = R.id.linkLogoIv;
      AppCompatImageView linkLogoIv = ViewBindings.findChildViewById(rootView, id);
      if (linkLogoIv == null) {
        break missingId;
      }

      id = R.id.linkNameTv;
      TextView linkNameTv = ViewBindings.findChildViewById(rootView, id);
      if (linkNameTv == null) {
        break missingId;
      }

      id = R.id.linkTitleTv;
      TextView linkTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (linkTitleTv == null) {
        break missingId;
      }

      id = R.id.msgTimeView;
      // Typed only as View because the id marks an included layout whose root type is known to the
      // nested binding, not here.
      View msgTimeView = ViewBindings.findChildViewById(rootView, id);
      if (msgTimeView == null) {
        break missingId;
      }
      // The nested bind can throw on its own if the included layout lacks a view it requires.
      WkMsgStatusLayoutBinding binding_msgTimeView = WkMsgStatusLayoutBinding.bind(msgTimeView);

      // A root that is not a LinearLayout fails on this cast even after every child has been
      // found.
      return new ChatTextLinkDescLayoutBinding((LinearLayout) rootView, linkContentTv, linkCoverIv,
          linkLogoIv, linkNameTv, linkTitleTv, binding_msgTimeView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
