/*
 * Collects the eleven widgets of the act_msg_notices_set_layout resource, which are LinearLayout
 * rows, TextViews, SwitchView controls and a SmartRefreshLayout, into final fields beside a
 * LinearLayout root. Callers go through one of the inflate overloads, which inflates the resource
 * and calls bind, or call bind on a tree they inflated themselves. bind checks the eleven IDs one
 * after another and builds the binding only if all resolve; otherwise it throws, naming the first
 * ID it could not find. getRoot gives the root to place on screen.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.SwitchView;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class ActMsgNoticesSetLayoutBinding implements ViewBinding {
  /**
   * Root view stored as LinearLayout; bind casts whatever view it receives to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fullScreenCallLayout;

  @NonNull
  public final TextView fullScreenCallStatus;

  @NonNull
  public final LinearLayout keepAliveLayout;

  @NonNull
  public final SwitchView newMsgNoticeDetailSwitch;

  @NonNull
  public final SwitchView newMsgNoticeSwitch;

  @NonNull
  public final LinearLayout openNoticeLayout;

  @NonNull
  public final LinearLayout openRTCNoticeLayout;

  /**
   * Found by ID like the other views; the type comes from the smart refresh library.
   */
  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final SwitchView shockSwitch;

  @NonNull
  public final TextView voiceShockDescTv;

  @NonNull
  public final SwitchView voiceSwitch;

  /**
   * Private so that only bind constructs it, after all eleven lookups returned non-null views.
   */
  private ActMsgNoticesSetLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fullScreenCallLayout, @NonNull TextView fullScreenCallStatus,
      @NonNull LinearLayout keepAliveLayout, @NonNull SwitchView newMsgNoticeDetailSwitch,
      @NonNull SwitchView newMsgNoticeSwitch, @NonNull LinearLayout openNoticeLayout,
      @NonNull LinearLayout openRTCNoticeLayout, @NonNull SmartRefreshLayout refreshLayout,
      @NonNull SwitchView shockSwitch, @NonNull TextView voiceShockDescTv,
      @NonNull SwitchView voiceSwitch) {
    this.rootView = rootView;
    this.fullScreenCallLayout = fullScreenCallLayout;
    this.fullScreenCallStatus = fullScreenCallStatus;
    this.keepAliveLayout = keepAliveLayout;
    this.newMsgNoticeDetailSwitch = newMsgNoticeDetailSwitch;
    this.newMsgNoticeSwitch = newMsgNoticeSwitch;
    this.openNoticeLayout = openNoticeLayout;
    this.openRTCNoticeLayout = openRTCNoticeLayout;
    this.refreshLayout = refreshLayout;
    this.shockSwitch = shockSwitch;
    this.voiceShockDescTv = voiceShockDescTv;
    this.voiceSwitch = voiceSwitch;
  }

  /**
   * Returns the same root object bind received, now typed as LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActMsgNoticesSetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMsgNoticesSetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the inflater return this layout's root instead of
    // the parent; attaching is then done separately with addView.
    View root = inflater.inflate(R.layout.act_msg_notices_set_layout, parent, false);
    // When this is true, parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActMsgNoticesSetLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its resource ID.
    int id;
    missingId: {
      // Checked in this fixed sequence; if fullScreenCallLayout and voiceSwitch were both absent,
      // the exception would report fullScreenCallLayout.
      id = R.id.fullScreenCallLayout;
      LinearLayout fullScreenCallLayout = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenCallLayout == null) {
        break missingId;
      }

      id = R.id.fullScreenCallStatus;
      TextView fullScreenCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenCallStatus == null) {
        break missingId;
      }

      id = R.id.keepAliveLayout;
      LinearLayout keepAliveLayout = ViewBindings.findChildViewById(rootView, id);
      if (keepAliveLayout == null) {
        break missingId;
      }

      id = R.id.newMsgNoticeDetailSwitch;
      SwitchView newMsgNoticeDetailSwitch = ViewBindings.findChildViewById(rootView, id);
      if (newMsgNoticeDetailSwitch == null) {
        break missingId;
      }

      id = R.id.newMsgNoticeSwitch;
      SwitchView newMsgNoticeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (newMsgNoticeSwitch == null) {
        break missingId;
      }

      id = R.id.openNoticeLayout;
      LinearLayout openNoticeLayout = ViewBindings.findChildViewById(rootView, id);
      if (openNoticeLayout == null) {
        break missingId;
      }

      id = R.id.openRTCNoticeLayout;
      LinearLayout openRTCNoticeLayout = ViewBindings.findChildViewById(rootView, id);
      if (openRTCNoticeLayout == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.shockSwitch;
      SwitchView shockSwitch = ViewBindings.findChildViewById(rootView, id);
      if (shockSwitch == null) {
        break missingId;
      }

      id = R.id.voiceShockDescTv;
      TextView voiceShockDescTv = ViewBindings.findChildViewById(rootView, id);
      if (voiceShockDescTv == null) {
        break missingId;
      }

      id = R.id.voiceSwitch;
      SwitchView voiceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (voiceSwitch == null) {
        break missingId;
      }

      // Assumes a LinearLayout root element; any other root type throws on this cast even after
      // every lookup has passed.
      return new ActMsgNoticesSetLayoutBinding((LinearLayout) rootView, fullScreenCallLayout,
          fullScreenCallStatus, keepAliveLayout, newMsgNoticeDetailSwitch, newMsgNoticeSwitch,
          openNoticeLayout, openRTCNoticeLayout, refreshLayout, shockSwitch, voiceShockDescTv,
          voiceSwitch);
    }
    // Reached only via a break, so id is the ID whose lookup returned null; getResourceName makes
    // it readable for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
