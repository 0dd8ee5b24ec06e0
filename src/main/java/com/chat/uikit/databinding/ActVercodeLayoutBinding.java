/*
 * Binds the invite screen's layout to typed fields. The static inflate methods produce a root
 * view, and bind resolves twenty direct view lookups plus one nested title-bar binding against it.
 * The private constructor only stores what bind found. Lookups run in a fixed order and stop at
 * the first missing id.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.databinding.WkTitleBarLayoutBinding;
import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;

/**
 * Typed handles to the views of act_vercode_layout (the invite screen); topLayout is the title bar's
 * binding, and bind either fills every field or throws.
 */
public final class ActVercodeLayoutBinding implements ViewBinding {
  /**
   * The inflated root that bind received, exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final Button copyLinkBtn;

  @NonNull
  public final TextView backgroundLoadingTv;

  @NonNull
  public final TextView backgroundNameTv;

  @NonNull
  public final TextView copyTV;

  @NonNull
  public final LinearLayout inviteContent;

  @NonNull
  public final ScrollView inviteScrollView;

  @NonNull
  public final TextView jzTV;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final ImageView posterBackgroundIv;

  @NonNull
  public final TextView posterCodeTv;

  @NonNull
  public final FrameLayout posterView;

  @NonNull
  public final ImageView qrIv;

  @NonNull
  public final Button savePosterBtn;

  @NonNull
  public final Button shareInviteBtn;

  @NonNull
  public final TextView themeCommunityTv;

  @NonNull
  public final TextView themeCustomTv;

  @NonNull
  public final TextView themeDawnTv;

  @NonNull
  public final TextView themeLakeTv;

  @NonNull
  public final TextView vercodeTv;

  /**
   * Not a View: the included title bar has its own binding class, so its children are reached as
   * fields of topLayout.
   */
  @NonNull
  public final WkTitleBarLayoutBinding topLayout;

  /**
   * Private, so instances come only from bind, which passes each view only after checking it is
   * non-null.
   */
  private ActVercodeLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarView avatarView,
      @NonNull Button copyLinkBtn,
      @NonNull TextView backgroundLoadingTv,
      @NonNull TextView backgroundNameTv,
      @NonNull TextView copyTV,
      @NonNull LinearLayout inviteContent,
      @NonNull ScrollView inviteScrollView,
      @NonNull TextView jzTV,
      @NonNull TextView nameTv,
      @NonNull ImageView posterBackgroundIv,
      @NonNull TextView posterCodeTv,
      @NonNull FrameLayout posterView,
      @NonNull ImageView qrIv,
      @NonNull Button savePosterBtn,
      @NonNull Button shareInviteBtn,
      @NonNull TextView themeCommunityTv,
      @NonNull TextView themeCustomTv,
      @NonNull TextView themeDawnTv,
      @NonNull TextView themeLakeTv,
      @NonNull TextView vercodeTv,
      @NonNull WkTitleBarLayoutBinding topLayout) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.copyLinkBtn = copyLinkBtn;
    this.backgroundLoadingTv = backgroundLoadingTv;
    this.backgroundNameTv = backgroundNameTv;
    this.copyTV = copyTV;
    this.inviteContent = inviteContent;
    this.inviteScrollView = inviteScrollView;
    this.jzTV = jzTV;
    this.nameTv = nameTv;
    this.posterBackgroundIv = posterBackgroundIv;
    this.posterCodeTv = posterCodeTv;
    this.posterView = posterView;
    this.qrIv = qrIv;
    this.savePosterBtn = savePosterBtn;
    this.shareInviteBtn = shareInviteBtn;
    this.themeCommunityTv = themeCommunityTv;
    this.themeCustomTv = themeCustomTv;
    this.themeDawnTv = themeDawnTv;
    this.themeLakeTv = themeLakeTv;
    this.vercodeTv = vercodeTv;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActVercodeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes from the XML are not resolved
    // against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActVercodeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated detached. With attachToParent true, the root is added to parent afterwards,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.act_vercode_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the new root immediately, so a layout lacking any required id fails at inflate
    // time.
    return bind(root);
  }

  /**
   * ViewBindings.findChildViewById searches the views below rootView, not rootView itself, for
   * each id.
   */
  @NonNull
  public static ActVercodeLayoutBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in this order, so when several ids are missing the exception names the first:
      // avatarView is reported before copyLinkBtn.
      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.copyLinkBtn;
      Button copyLinkBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyLinkBtn == null) {
        break missingId;
      }

      id = R.id.backgroundLoadingTv;
      TextView backgroundLoadingTv = ViewBindings.findChildViewById(rootView, id);
      if (backgroundLoadingTv == null) {
        break missingId;
      }

      id = R.id.backgroundNameTv;
      TextView backgroundNameTv = ViewBindings.findChildViewById(rootView, id);
      if (backgroundNameTv == null) {
        break missingId;
      }

      id = R.id.copyTV;
      TextView copyTV = ViewBindings.findChildViewById(rootView, id);
      if (copyTV == null) {
        break missingId;
      }

      id = R.id.inviteContent;
      LinearLayout inviteContent = ViewBindings.findChildViewById(rootView, id);
      if (inviteContent == null) {
        break missingId;
      }

      id = R.id.inviteScrollView;
      // The generic lookup is cast on assignment, so a view with this id that is not a ScrollView
      // throws ClassCastException here rather than the missing-view error.
      ScrollView inviteScrollView = ViewBindings.findChildViewById(rootView, id);
      if (inviteScrollView == null) {
        break missingId;
      }

      id = R.id.jzTV;
      TextView jzTV = ViewBindings.findChildViewById(rootView, id);
      if (jzTV == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.posterBackgroundIv;
      ImageView posterBackgroundIv = ViewBindings.findChildViewById(rootView, id);
      if (posterBackgroundIv == null) {
        break missingId;
      }

      id = R.id.posterCodeTv;
      TextView posterCodeTv = ViewBindings.findChildViewById(rootView, id);
      if (posterCodeTv == null) {
        break missingId;
      }

      id = R.id.posterView;
      FrameLayout posterView = ViewBindings.findChildViewById(rootView, id);
      if (posterView == null) {
        break missingId;
      }

      id = R.id.qrIv;
      ImageView qrIv = ViewBindings.findChildViewById(rootView, id);
      if (qrIv == null) {
        break missingId;
      }

      id = R.id.savePosterBtn;
      Button savePosterBtn = ViewBindings.findChildViewById(rootView, id);
      if (savePosterBtn == null) {
        break missingId;
      }

      id = R.id.shareInviteBtn;
      Button shareInviteBtn = ViewBindings.findChildViewById(rootView, id);
      if (shareInviteBtn == null) {
        break missingId;
      }

      id = R.id.themeCommunityTv;
      TextView themeCommunityTv = ViewBindings.findChildViewById(rootView, id);
      if (themeCommunityTv == null) {
        break missingId;
      }

      id = R.id.themeCustomTv;
      TextView themeCustomTv = ViewBindings.findChildViewById(rootView, id);
      if (themeCustomTv == null) {
        break missingId;
      }

      id = R.id.themeDawnTv;
      TextView themeDawnTv = ViewBindings.findChildViewById(rootView, id);
      if (themeDawnTv == null) {
        break missingId;
      }

      id = R.id.themeLakeTv;
      TextView themeLakeTv = ViewBindings.findChildViewById(rootView, id);
      if (themeLakeTv == null) {
        break missingId;
      }

      id = R.id.vercodeTv;
      TextView vercodeTv = ViewBindings.findChildViewById(rootView, id);
      if (vercodeTv == null) {
        break missingId;
      }

      id = R.id.topLayout;
      // Looked up as a plain View because the include's root is handed to
      // WkTitleBarLayoutBinding.bind, not stored directly.
      View topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }
      // The nested bind does its own checks and can throw for ids missing inside the title bar,
      // after all twenty outer views have been found.
      WkTitleBarLayoutBinding binding_topLayout = WkTitleBarLayoutBinding.bind(topLayout);

      // The root is cast to LinearLayout only after every lookup has succeeded; a root of another
      // type throws ClassCastException instead.
      return new ActVercodeLayoutBinding((LinearLayout) rootView, avatarView, copyLinkBtn, backgroundLoadingTv, backgroundNameTv, copyTV, inviteContent, inviteScrollView, jzTV, nameTv, posterBackgroundIv, posterCodeTv, posterView, qrIv, savePosterBtn, shareInviteBtn, themeCommunityTv, themeCustomTv, themeDawnTv, themeLakeTv, vercodeTv,
          binding_topLayout);
    }
    // Reached only through a break. The message uses the resource name of the id saved at that
    // break; for example, a missing qrIv reports the qrIv id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
