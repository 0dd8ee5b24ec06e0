/*
 * Wraps the wk_title_bar_layout title bar: a LinearLayout root with fifteen required children.
 * These are a status bar spacer, a RelativeLayout bar, a back image, centre title and subtitle
 * texts, and a right-hand area with a button, two images, a loading indicator, text views and
 * layouts. inflate creates the tree and, when asked, adds it to a parent; bind then looks up every
 * child in a fixed order and builds the holder only once all are found. Any missing child stops
 * bind with a NullPointerException naming that id, so the layout and this class must declare the
 * same ids.
 */
package com.chat.base.databinding;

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

import com.chat.base.R;
import com.chat.base.ui.components.RadialProgressView;
import com.google.android.material.button.MaterialButton;

public final class WkTitleBarLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView backIv;

  /**
   * statusBarView and titleBottomLinView are typed as plain View, so only View methods are
   * available on them without a cast.
   */
  @NonNull
  public final View statusBarView;

  @NonNull
  public final TextView subtitleTv;

  @NonNull
  public final RelativeLayout titleBarLayout;

  @NonNull
  public final View titleBottomLinView;

  @NonNull
  public final LinearLayout titleCenterLayout;

  @NonNull
  public final TextView titleCenterTv;

  @NonNull
  public final LinearLayout titleEndView;

  @NonNull
  public final MaterialButton titleRightBtn;

  @NonNull
  public final AppCompatImageView titleRightIv;

  @NonNull
  public final AppCompatImageView titleRightIvLeft;

  @NonNull
  public final LinearLayout titleRightLayout;

  @NonNull
  public final RadialProgressView titleRightLoadingIv;

  /**
   * titleRightTV and titleRightTv differ only in letter case and are bound from two distinct ids,
   * R.id.titleRightTV and R.id.titleRightTv. They are separate TextViews, so updating one leaves
   * the other unchanged.
   */
  @NonNull
  public final TextView titleRightTV;

  @NonNull
  public final TextView titleRightTv;

  /**
   * The constructor is private, so instances come only from bind, which ensures every argument is
   * non-null.
   */
  private WkTitleBarLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView backIv, @NonNull View statusBarView,
      @NonNull TextView subtitleTv, @NonNull RelativeLayout titleBarLayout,
      @NonNull View titleBottomLinView, @NonNull LinearLayout titleCenterLayout,
      @NonNull TextView titleCenterTv, @NonNull LinearLayout titleEndView,
      @NonNull MaterialButton titleRightBtn, @NonNull AppCompatImageView titleRightIv,
      @NonNull AppCompatImageView titleRightIvLeft, @NonNull LinearLayout titleRightLayout,
      @NonNull RadialProgressView titleRightLoadingIv, @NonNull TextView titleRightTV,
      @NonNull TextView titleRightTv) {
    this.rootView = rootView;
    this.backIv = backIv;
    this.statusBarView = statusBarView;
    this.subtitleTv = subtitleTv;
    this.titleBarLayout = titleBarLayout;
    this.titleBottomLinView = titleBottomLinView;
    this.titleCenterLayout = titleCenterLayout;
    this.titleCenterTv = titleCenterTv;
    this.titleEndView = titleEndView;
    this.titleRightBtn = titleRightBtn;
    this.titleRightIv = titleRightIv;
    this.titleRightIvLeft = titleRightIvLeft;
    this.titleRightLayout = titleRightLayout;
    this.titleRightLoadingIv = titleRightLoadingIv;
    this.titleRightTV = titleRightTV;
    this.titleRightTv = titleRightTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WkTitleBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WkTitleBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching while still letting it read the parent's
    // layout params. addView runs only when attachToParent is true, and then parent must not be
    // null.
    View root = inflater.inflate(R.layout.wk_title_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WkTitleBarLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id to the error below.
    int id;
    // Fifteen lookups run in field order, and the id is overwritten before each one, so the
    // exception names the first missing view. For example, with titleCenterTv and titleRightBtn
    // both absent, it reports titleCenterTv.
    missingId: {
      id = R.id.backIv;
      AppCompatImageView backIv = ViewBindings.findChildViewById(rootView, id);
      if (backIv == null) {
        break missingId;
      }

      // Each lookup searches only the root's descendants. The generic result of findChildViewById
      // is taken as the declared type, so a view with the right id but a different class fails
      // with ClassCastException here, not with the NullPointerException below.
      id = R.id.statusBarView;
      View statusBarView = ViewBindings.findChildViewById(rootView, id);
      if (statusBarView == null) {
        break missingId;
      }

      id = R.id.subtitleTv;
      TextView subtitleTv = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTv == null) {
        break missingId;
      }

      id = R.id.titleBarLayout;
      RelativeLayout titleBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleBarLayout == null) {
        break missingId;
      }

      id = R.id.titleBottomLinView;
      View titleBottomLinView = ViewBindings.findChildViewById(rootView, id);
      if (titleBottomLinView == null) {
        break missingId;
      }

      id = R.id.titleCenterLayout;
      LinearLayout titleCenterLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleCenterLayout == null) {
        break missingId;
      }

      id = R.id.titleCenterTv;
      TextView titleCenterTv = ViewBindings.findChildViewById(rootView, id);
      if (titleCenterTv == null) {
        break missingId;
      }

      id = R.id.titleEndView;
      LinearLayout titleEndView = ViewBindings.findChildViewById(rootView, id);
      if (titleEndView == null) {
        break missingId;
      }

      id = R.id.titleRightBtn;
      MaterialButton titleRightBtn = ViewBindings.findChildViewById(rootView, id);
      if (titleRightBtn == null) {
        break missingId;
      }

      id = R.id.titleRightIv;
      AppCompatImageView titleRightIv = ViewBindings.findChildViewById(rootView, id);
      if (titleRightIv == null) {
        break missingId;
      }

      id = R.id.titleRightIvLeft;
      AppCompatImageView titleRightIvLeft = ViewBindings.findChildViewById(rootView, id);
      if (titleRightIvLeft == null) {
        break missingId;
      }

      id = R.id.titleRightLayout;
      LinearLayout titleRightLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleRightLayout == null) {
        break missingId;
      }

      id = R.id.titleRightLoadingIv;
      RadialProgressView titleRightLoadingIv = ViewBindings.findChildViewById(rootView, id);
      if (titleRightLoadingIv == null) {
        break missingId;
      }

      // Looked up separately from titleRightTv below. Both ids must exist, and a missing one is
      // reported by its exact-case name.
      id = R.id.titleRightTV;
      TextView titleRightTV = ViewBindings.findChildViewById(rootView, id);
      if (titleRightTV == null) {
        break missingId;
      }

      id = R.id.titleRightTv;
      TextView titleRightTv = ViewBindings.findChildViewById(rootView, id);
      if (titleRightTv == null) {
        break missingId;
      }

      // Reached only after all fifteen checks pass. The root cast throws ClassCastException if the
      // inflated root is not a LinearLayout.
      return new WkTitleBarLayoutBinding((LinearLayout) rootView, backIv, statusBarView, subtitleTv,
          titleBarLayout, titleBottomLinView, titleCenterLayout, titleCenterTv, titleEndView,
          titleRightBtn, titleRightIv, titleRightIvLeft, titleRightLayout, titleRightLoadingIv,
          titleRightTV, titleRightTv);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
