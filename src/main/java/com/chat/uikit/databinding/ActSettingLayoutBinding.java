/*
 * Binds the settings screen layout to typed view fields. Both inflate methods turn the
 * act_setting_layout resource into a view tree and pass its root to bind. bind finds each required
 * child by id and hands all of them to the private constructor. Because bind throws instead of
 * building an instance when any child is absent, every field of a constructed binding refers to a
 * real view in that one tree. getRoot exposes the outermost LinearLayout.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Holds only references into a single inflated tree and never inflates again, so a fresh tree
 * needs a fresh instance from inflate or bind.
 */
public final class ActSettingLayoutBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, whose return type narrows the ViewBinding contract
   * from View to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout aboutLayout;

  @NonNull
  public final LinearLayout changeAccountTV;

  @NonNull
  public final LinearLayout chatBgLayout;

  @NonNull
  public final LinearLayout checkNewVersionLayout;

  @NonNull
  public final LinearLayout clearChatMsgLayout;

  @NonNull
  public final LinearLayout clearImgCacheLayout;

  @NonNull
  public final LinearLayout darkLayout;

  @NonNull
  public final TextView darkStatusTv;

  @NonNull
  public final LinearLayout fontSizeLayout;

  @NonNull
  public final TextView imageCacheTv;

  @NonNull
  public final LinearLayout languageLayout;

  @NonNull
  public final TextView loginOutTv;

  @NonNull
  public final LinearLayout msgBackupLayout;

  @NonNull
  public final LinearLayout msgRecoveryLayout;

  /**
   * Typed as SmartRefreshLayout, so the layout must declare that widget or a subclass under this
   * id; any other type fails the cast that Java inserts at the assignment in bind, with
   * ClassCastException.
   */
  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final LinearLayout teenModeLayout;

  @NonNull
  public final TextView teenModeStatusTv;

  @NonNull
  public final SwitchCompat teenModeSwitch;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument; the
   * constructor itself checks nothing.
   */
  private ActSettingLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout aboutLayout, @NonNull LinearLayout changeAccountTV,
      @NonNull LinearLayout chatBgLayout, @NonNull LinearLayout checkNewVersionLayout,
      @NonNull LinearLayout clearChatMsgLayout, @NonNull LinearLayout clearImgCacheLayout,
      @NonNull LinearLayout darkLayout, @NonNull TextView darkStatusTv,
      @NonNull LinearLayout fontSizeLayout, @NonNull TextView imageCacheTv,
      @NonNull LinearLayout languageLayout, @NonNull TextView loginOutTv,
      @NonNull LinearLayout msgBackupLayout, @NonNull LinearLayout msgRecoveryLayout,
      @NonNull SmartRefreshLayout refreshLayout, @NonNull LinearLayout teenModeLayout,
      @NonNull TextView teenModeStatusTv, @NonNull SwitchCompat teenModeSwitch) {
    this.rootView = rootView;
    this.aboutLayout = aboutLayout;
    this.changeAccountTV = changeAccountTV;
    this.chatBgLayout = chatBgLayout;
    this.checkNewVersionLayout = checkNewVersionLayout;
    this.clearChatMsgLayout = clearChatMsgLayout;
    this.clearImgCacheLayout = clearImgCacheLayout;
    this.darkLayout = darkLayout;
    this.darkStatusTv = darkStatusTv;
    this.fontSizeLayout = fontSizeLayout;
    this.imageCacheTv = imageCacheTv;
    this.languageLayout = languageLayout;
    this.loginOutTv = loginOutTv;
    this.msgBackupLayout = msgBackupLayout;
    this.msgRecoveryLayout = msgRecoveryLayout;
    this.refreshLayout = refreshLayout;
    this.teenModeLayout = teenModeLayout;
    this.teenModeStatusTv = teenModeStatusTv;
    this.teenModeSwitch = teenModeSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActSettingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActSettingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, but parent is still passed so it can supply layout params
    // for the root. With attachToRoot false the inflater returns the layout's own root, so
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.act_setting_layout, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActSettingLayoutBinding bind(@NonNull View rootView) {
    // Always holds the id of the lookup in progress, so after a break it names the view that was
    // missing.
    int id;
    // A failed lookup breaks out of this labelled block and skips every later lookup, so only the
    // first missing view in field order is reported. For example, if darkLayout and teenModeSwitch
    // are both absent, the search stops at darkLayout and the error names darkLayout.
    missingId: {
      id = R.id.aboutLayout;
      // findChildViewById searches the root's descendants and returns null when none of them has
      // this id.
      LinearLayout aboutLayout = ViewBindings.findChildViewById(rootView, id);
      if (aboutLayout == null) {
        break missingId;
      }

      id = R.id.changeAccountTV;
      LinearLayout changeAccountTV = ViewBindings.findChildViewById(rootView, id);
      if (changeAccountTV == null) {
        break missingId;
      }

      id = R.id.chatBgLayout;
      LinearLayout chatBgLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatBgLayout == null) {
        break missingId;
      }

      id = R.id.checkNewVersionLayout;
      LinearLayout checkNewVersionLayout = ViewBindings.findChildViewById(rootView, id);
      if (checkNewVersionLayout == null) {
        break missingId;
      }

      id = R.id.clearChatMsgLayout;
      LinearLayout clearChatMsgLayout = ViewBindings.findChildViewById(rootView, id);
      if (clearChatMsgLayout == null) {
        break missingId;
      }

      id = R.id.clearImgCacheLayout;
      LinearLayout clearImgCacheLayout = ViewBindings.findChildViewById(rootView, id);
      if (clearImgCacheLayout == null) {
        break missingId;
      }

      id = R.id.darkLayout;
      LinearLayout darkLayout = ViewBindings.findChildViewById(rootView, id);
      if (darkLayout == null) {
        break missingId;
      }

      id = R.id.darkStatusTv;
      TextView darkStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (darkStatusTv == null) {
        break missingId;
      }

      id = R.id.fontSizeLayout;
      LinearLayout fontSizeLayout = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeLayout == null) {
        break missingId;
      }

      id = R.id.imageCacheTv;
      TextView imageCacheTv = ViewBindings.findChildViewById(rootView, id);
      if (imageCacheTv == null) {
        break missingId;
      }

      id = R.id.languageLayout;
      LinearLayout languageLayout = ViewBindings.findChildViewById(rootView, id);
      if (languageLayout == null) {
        break missingId;
      }

      id = R.id.loginOutTv;
      TextView loginOutTv = ViewBindings.findChildViewById(rootView, id);
      if (loginOutTv == null) {
        break missingId;
      }

      id = R.id.msgBackupLayout;
      LinearLayout msgBackupLayout = ViewBindings.findChildViewById(rootView, id);
      if (msgBackupLayout == null) {
        break missingId;
      }

      id = R.id.msgRecoveryLayout;
      LinearLayout msgRecoveryLayout = ViewBindings.findChildViewById(rootView, id);
      if (msgRecoveryLayout == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.teenModeLayout;
      LinearLayout teenModeLayout = ViewBindings.findChildViewById(rootView, id);
      if (teenModeLayout == null) {
        break missingId;
      }

      id = R.id.teenModeStatusTv;
      TextView teenModeStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (teenModeStatusTv == null) {
        break missingId;
      }

      id = R.id.teenModeSwitch;
      SwitchCompat teenModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (teenModeSwitch == null) {
        break missingId;
      }

      // The root is cast only after all eighteen lookups succeed; a root that is not a
      // LinearLayout throws ClassCastException here.
      return new ActSettingLayoutBinding((LinearLayout) rootView, aboutLayout, changeAccountTV,
          chatBgLayout, checkNewVersionLayout, clearChatMsgLayout, clearImgCacheLayout, darkLayout,
          darkStatusTv, fontSizeLayout, imageCacheTv, languageLayout, loginOutTv, msgBackupLayout,
          msgRecoveryLayout, refreshLayout, teenModeLayout, teenModeStatusTv, teenModeSwitch);
    }
    // Reached only by a break. getResourceName turns the numeric id into its package:type/entry
    // name, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
