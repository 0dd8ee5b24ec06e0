/*
 * Binds the act_msg_notice_setting_layout resource: two LinearLayout sections, a
 * SmartRefreshLayout and two SwitchView controls, all held as final fields beside the LinearLayout
 * root. Each inflate overload inflates the resource and passes its root to bind, which looks up
 * the five IDs in order. An instance is built only when all five are found; the first missing ID
 * ends the lookups and is named in a NullPointerException.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.SwitchView;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class ActMsgNoticeSettingLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout msgSettingLayout;

  /**
   * A SmartRefreshLayout from the smart refresh library, found by ID like the other views.
   */
  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final SwitchView revokeRemindSwitchView;

  @NonNull
  public final LinearLayout screenShotSettingLayout;

  @NonNull
  public final SwitchView screenShotSwitchView;

  /**
   * Private, leaving bind as the only way in, so each field is known to be non-null when stored.
   */
  private ActMsgNoticeSettingLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout msgSettingLayout, @NonNull SmartRefreshLayout refreshLayout,
      @NonNull SwitchView revokeRemindSwitchView,
      @NonNull LinearLayout screenShotSettingLayout,
      @NonNull SwitchView screenShotSwitchView) {
    this.rootView = rootView;
    this.msgSettingLayout = msgSettingLayout;
    this.refreshLayout = refreshLayout;
    this.revokeRemindSwitchView = revokeRemindSwitchView;
    this.screenShotSettingLayout = screenShotSettingLayout;
    this.screenShotSwitchView = screenShotSwitchView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActMsgNoticeSettingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMsgNoticeSettingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so it returns the layout's root; when attachToParent
    // is true the root is added to parent below, and a null parent then fails.
    View root = inflater.inflate(R.layout.act_msg_notice_setting_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActMsgNoticeSettingLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its resource ID.
    int id;
    missingId: {
      // Order matters only for the error: with msgSettingLayout and screenShotSwitchView both
      // missing, the exception names msgSettingLayout, the first checked.
      id = R.id.msgSettingLayout;
      LinearLayout msgSettingLayout = ViewBindings.findChildViewById(rootView, id);
      if (msgSettingLayout == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.revokeRemindSwitchView;
      SwitchView revokeRemindSwitchView = ViewBindings.findChildViewById(rootView, id);
      if (revokeRemindSwitchView == null) {
        break missingId;
      }

      id = R.id.screenShotSettingLayout;
      LinearLayout screenShotSettingLayout = ViewBindings.findChildViewById(rootView, id);
      if (screenShotSettingLayout == null) {
        break missingId;
      }

      id = R.id.screenShotSwitchView;
      SwitchView screenShotSwitchView = ViewBindings.findChildViewById(rootView, id);
      if (screenShotSwitchView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // after all five views were found.
      return new ActMsgNoticeSettingLayoutBinding((LinearLayout) rootView, msgSettingLayout,
          refreshLayout, revokeRemindSwitchView, screenShotSettingLayout, screenShotSwitchView);
    }
    // Only a break reaches here, with id set to the failed lookup; getResourceName converts it to
    // a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
