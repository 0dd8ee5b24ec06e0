/*
 * Holds typed references to every child of one LinearLayout item: fourteen TextViews, two
 * ImageViews, a RecyclerView, a FrameLayout and a further LinearLayout, plus the root itself
 * exposed as momentItemRoot. Instances come only from bind, reached directly or through either
 * inflate overload, so all twenty public fields are set once and are never null. bind resolves the
 * children one id at a time and stops at the first absent one. The root is not searched for; it is
 * cast and reused, which makes momentItemRoot and getRoot return the same view.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ItemMomentLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatarIv;

  @NonNull
  public final TextView commentTv;

  @NonNull
  public final TextView commentsTv;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final TextView deleteTv;

  @NonNull
  public final RecyclerView imagesRv;

  @NonNull
  public final LinearLayout interactionsLayout;

  @NonNull
  public final TextView likeTv;

  @NonNull
  public final TextView likesTv;

  @NonNull
  public final TextView locationTv;

  @NonNull
  public final TextView mediaExpiredTv;

  /**
   * Same object as rootView, because bind casts the root instead of looking it up, so any change
   * made through one shows through the other.
   */
  @NonNull
  public final LinearLayout momentItemRoot;

  @NonNull
  public final TextView moreTv;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final TextView timeTv;

  @NonNull
  public final ImageView videoCoverIv;

  @NonNull
  public final TextView videoDurationTv;

  @NonNull
  public final FrameLayout videoLayout;

  @NonNull
  public final TextView videoPlayTv;

  @NonNull
  public final TextView visibilityTv;

  /**
   * Private, so bind is the only path that creates an instance, and it passes values only after
   * every lookup has succeeded; the argument order must match the field list, since many
   * parameters share the TextView type and a swap would still compile.
   */
  private ItemMomentLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarIv,
      @NonNull TextView commentTv, @NonNull TextView commentsTv, @NonNull TextView contentTv,
      @NonNull TextView deleteTv, @NonNull RecyclerView imagesRv,
      @NonNull LinearLayout interactionsLayout, @NonNull TextView likeTv,
      @NonNull TextView likesTv, @NonNull TextView locationTv, @NonNull TextView mediaExpiredTv,
      @NonNull LinearLayout momentItemRoot, @NonNull TextView moreTv, @NonNull TextView nameTv,
      @NonNull TextView timeTv, @NonNull ImageView videoCoverIv,
      @NonNull TextView videoDurationTv, @NonNull FrameLayout videoLayout,
      @NonNull TextView videoPlayTv, @NonNull TextView visibilityTv) {
    this.rootView = rootView;
    this.avatarIv = avatarIv;
    this.commentTv = commentTv;
    this.commentsTv = commentsTv;
    this.contentTv = contentTv;
    this.deleteTv = deleteTv;
    this.imagesRv = imagesRv;
    this.interactionsLayout = interactionsLayout;
    this.likeTv = likeTv;
    this.likesTv = likesTv;
    this.locationTv = locationTv;
    this.mediaExpiredTv = mediaExpiredTv;
    this.momentItemRoot = momentItemRoot;
    this.moreTv = moreTv;
    this.nameTv = nameTv;
    this.timeTv = timeTv;
    this.videoCoverIv = videoCoverIv;
    this.videoDurationTv = videoDurationTv;
    this.videoLayout = videoLayout;
    this.videoPlayTv = videoPlayTv;
    this.visibilityTv = visibilityTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMomentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMomentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends its layout params here; attaching is a separate addView step, so
    // attachToParent true requires a non-null parent or this throws before bind runs.
    View root = inflater.inflate(R.layout.item_moment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMomentLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // The lookups run in alphabetical order of id name, so when several views are absent the
      // error reports the first in that order; for example, with both likeTv and nameTv gone, the
      // message names likeTv.
      id = R.id.avatarIv;
      ImageView avatarIv = ViewBindings.findChildViewById(rootView, id);
      if (avatarIv == null) {
        break missingId;
      }

      id = R.id.commentTv;
      TextView commentTv = ViewBindings.findChildViewById(rootView, id);
      if (commentTv == null) {
        break missingId;
      }

      id = R.id.commentsTv;
      TextView commentsTv = ViewBindings.findChildViewById(rootView, id);
      if (commentsTv == null) {
        break missingId;
      }

      id = R.id.contentTv;
      TextView contentTv = ViewBindings.findChildViewById(rootView, id);
      if (contentTv == null) {
        break missingId;
      }

      id = R.id.deleteTv;
      TextView deleteTv = ViewBindings.findChildViewById(rootView, id);
      if (deleteTv == null) {
        break missingId;
      }

      id = R.id.imagesRv;
      RecyclerView imagesRv = ViewBindings.findChildViewById(rootView, id);
      if (imagesRv == null) {
        break missingId;
      }

      id = R.id.interactionsLayout;
      LinearLayout interactionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (interactionsLayout == null) {
        break missingId;
      }

      id = R.id.likeTv;
      TextView likeTv = ViewBindings.findChildViewById(rootView, id);
      if (likeTv == null) {
        break missingId;
      }

      id = R.id.likesTv;
      TextView likesTv = ViewBindings.findChildViewById(rootView, id);
      if (likesTv == null) {
        break missingId;
      }

      id = R.id.locationTv;
      TextView locationTv = ViewBindings.findChildViewById(rootView, id);
      if (locationTv == null) {
        break missingId;
      }

      id = R.id.mediaExpiredTv;
      TextView mediaExpiredTv = ViewBindings.findChildViewById(rootView, id);
      if (mediaExpiredTv == null) {
        break missingId;
      }

      // No lookup or null check here: the root is reused as momentItemRoot, and id still holds the
      // mediaExpiredTv id, which is harmless because nothing can break out at this step. A root
      // that is not a LinearLayout throws ClassCastException here rather than the missing-view
      // error.
      LinearLayout momentItemRoot = (LinearLayout) rootView;

      id = R.id.moreTv;
      TextView moreTv = ViewBindings.findChildViewById(rootView, id);
      if (moreTv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.timeTv;
      TextView timeTv = ViewBindings.findChildViewById(rootView, id);
      if (timeTv == null) {
        break missingId;
      }

      id = R.id.videoCoverIv;
      ImageView videoCoverIv = ViewBindings.findChildViewById(rootView, id);
      if (videoCoverIv == null) {
        break missingId;
      }

      id = R.id.videoDurationTv;
      TextView videoDurationTv = ViewBindings.findChildViewById(rootView, id);
      if (videoDurationTv == null) {
        break missingId;
      }

      id = R.id.videoLayout;
      FrameLayout videoLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoLayout == null) {
        break missingId;
      }

      id = R.id.videoPlayTv;
      TextView videoPlayTv = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayTv == null) {
        break missingId;
      }

      id = R.id.visibilityTv;
      TextView visibilityTv = ViewBindings.findChildViewById(rootView, id);
      if (visibilityTv == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded; the root is cast again for rootView, so
      // rootView and momentItemRoot end up as the same reference.
      return new ItemMomentLayoutBinding((LinearLayout) rootView, avatarIv, commentTv, commentsTv,
          contentTv, deleteTv, imagesRv, interactionsLayout, likeTv, likesTv, locationTv,
          mediaExpiredTv, momentItemRoot, moreTv, nameTv, timeTv, videoCoverIv, videoDurationTv,
          videoLayout, videoPlayTv, visibilityTv);
    }
    // Only a break leads here, so id holds the last assigned id, which is the one whose lookup
    // returned null; getResourceName renders it as package:type/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
