/*
 * Wraps an inflated act_collection_detail_layout tree in an object that holds typed references to
 * its LinearLayout root and eighteen child views, so callers reach each view as a field instead of
 * searching by id. Both inflate overloads inflate the layout unattached, optionally add it to a
 * parent, and then pass the root to bind. bind resolves every child by id in a fixed order and
 * either returns a fully populated instance or throws, so a binding never holds a null field. The
 * constructor is private, so bind is the only place instances are created.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;
import com.chat.base.ui.components.FilterImageView;
import com.chat.uikit.R;
import com.chat.uikit.view.CircleProgress;
import com.chat.uikit.view.WaveformView;

public final class ActCollectionDetailLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts whatever root it receives to
   * LinearLayout, so the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  /**
   * Declared as plain View, so a view of any class carrying this id satisfies the lookup in bind.
   */
  @NonNull
  public final View coverView;

  @NonNull
  public final FrameLayout fryFileType;

  @NonNull
  public final FrameLayout fryVideoDetail;

  @NonNull
  public final FilterImageView imageCover;

  @NonNull
  public final AppCompatImageView ivDetail;

  @NonNull
  public final ImageView ivFileType;

  @NonNull
  public final LinearLayout llyFileCollectionDetail;

  @NonNull
  public final LinearLayout llyVoiceDetail;

  /**
   * The found view is assigned to CircleProgress, so a view of another class with this id makes
   * bind fail with ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final CircleProgress playBtn;

  @NonNull
  public final AppCompatImageView playIv;

  @NonNull
  public final TextView tvDetail;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView voiceTimeTv;

  @NonNull
  public final WaveformView voiceWaveform;

  /**
   * Called only from bind after every lookup has succeeded, so each argument is already non-null
   * and the order of arguments must match the order bind passes them in.
   */
  private ActCollectionDetailLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarView avatarView, @NonNull View coverView, @NonNull FrameLayout fryFileType,
      @NonNull FrameLayout fryVideoDetail, @NonNull FilterImageView imageCover,
      @NonNull AppCompatImageView ivDetail, @NonNull ImageView ivFileType,
      @NonNull LinearLayout llyFileCollectionDetail, @NonNull LinearLayout llyVoiceDetail,
      @NonNull CircleProgress playBtn, @NonNull AppCompatImageView playIv,
      @NonNull TextView tvDetail, @NonNull TextView tvFileName, @NonNull TextView tvFileSize,
      @NonNull TextView tvName, @NonNull TextView tvTime, @NonNull TextView voiceTimeTv,
      @NonNull WaveformView voiceWaveform) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.coverView = coverView;
    this.fryFileType = fryFileType;
    this.fryVideoDetail = fryVideoDetail;
    this.imageCover = imageCover;
    this.ivDetail = ivDetail;
    this.ivFileType = ivFileType;
    this.llyFileCollectionDetail = llyFileCollectionDetail;
    this.llyVoiceDetail = llyVoiceDetail;
    this.playBtn = playBtn;
    this.playIv = playIv;
    this.tvDetail = tvDetail;
    this.tvFileName = tvFileName;
    this.tvFileSize = tvFileSize;
    this.tvName = tvName;
    this.tvTime = tvTime;
    this.voiceTimeTv = voiceTimeTv;
    this.voiceWaveform = voiceWaveform;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout so callers can use the root without a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root's XML layout attributes are not resolved against
   * any container and the returned tree is attached to nothing.
   */
  @NonNull
  public static ActCollectionDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActCollectionDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflater returns the layout's own root rather than the
    // parent, while a non-null parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.act_collection_detail_layout, parent, false);
    // When attachToParent is true, parent must be non-null; with a null parent, addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so if a required view is missing the exception is thrown after
    // the tree has already been added to the parent.
    return bind(root);
  }

  /**
   * Accepts any inflated view whose subtree contains all the required ids, not only a root
   * produced by inflate, and performs no inflation of its own.
   */
  @NonNull
  public static ActCollectionDetailLayoutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in field declaration order, so if both tvName and tvTime are absent, id still
    // holds R.id.tvName when the block is left, and tvName is the one reported.
    missingId: {
      id = R.id.avatarView;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when rootView is not a ViewGroup, so in that case this first lookup already fails.
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.coverView;
      View coverView = ViewBindings.findChildViewById(rootView, id);
      if (coverView == null) {
        break missingId;
      }

      id = R.id.fryFileType;
      FrameLayout fryFileType = ViewBindings.findChildViewById(rootView, id);
      if (fryFileType == null) {
        break missingId;
      }

      id = R.id.fryVideoDetail;
      FrameLayout fryVideoDetail = ViewBindings.findChildViewById(rootView, id);
      if (fryVideoDetail == null) {
        break missingId;
      }

      id = R.id.imageCover;
      FilterImageView imageCover = ViewBindings.findChildViewById(rootView, id);
      if (imageCover == null) {
        break missingId;
      }

      id = R.id.ivDetail;
      AppCompatImageView ivDetail = ViewBindings.findChildViewById(rootView, id);
      if (ivDetail == null) {
        break missingId;
      }

      id = R.id.ivFileType;
      ImageView ivFileType = ViewBindings.findChildViewById(rootView, id);
      if (ivFileType == null) {
        break missingId;
      }

      id = R.id.llyFileCollectionDetail;
      LinearLayout llyFileCollectionDetail = ViewBindings.findChildViewById(rootView, id);
      if (llyFileCollectionDetail == null) {
        break missingId;
      }

      id = R.id.llyVoiceDetail;
      LinearLayout llyVoiceDetail = ViewBindings.findChildViewById(rootView, id);
      if (llyVoiceDetail == null) {
        break missingId;
      }

      id = R.id.playBtn;
      CircleProgress playBtn = ViewBindings.findChildViewById(rootView, id);
      if (playBtn == null) {
        break missingId;
      }

      id = R.id.playIv;
      AppCompatImageView playIv = ViewBindings.findChildViewById(rootView, id);
      if (playIv == null) {
        break missingId;
      }

      id = R.id.tvDetail;
      TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvDetail == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvFileSize;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.voiceTimeTv;
      TextView voiceTimeTv = ViewBindings.findChildViewById(rootView, id);
      if (voiceTimeTv == null) {
        break missingId;
      }

      id = R.id.voiceWaveform;
      WaveformView voiceWaveform = ViewBindings.findChildViewById(rootView, id);
      if (voiceWaveform == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded; the cast throws ClassCastException if
      // the root passed in is not a LinearLayout.
      return new ActCollectionDetailLayoutBinding((LinearLayout) rootView, avatarView, coverView,
          fryFileType, fryVideoDetail, imageCover, ivDetail, ivFileType, llyFileCollectionDetail,
          llyVoiceDetail, playBtn, playIv, tvDetail, tvFileName, tvFileSize, tvName, tvTime,
          voiceTimeTv, voiceWaveform);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message shows
    // which view is missing; it throws Resources.NotFoundException if these resources do not know
    // the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
