/*
 * Binds the security and privacy settings layout to typed view fields. It follows the same
 * inflate-then-bind path: inflate turns act_setting_security_layout into a tree, and bind resolves
 * twenty-six children by id before calling the private constructor. Lookups run in field order and
 * stop at the first id that is absent. When that happens, the method throws a NullPointerException
 * naming that id instead of returning a partly filled binding.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.SwitchView;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Every public field is final and assigned once in the constructor, so an instance keeps pointing
 * at the tree it was bound to even after that tree leaves the screen.
 */
public final class ActSettingSecurityLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout blackListLayout;

  /**
   * Declared as FrameLayout, unlike the LinearLayout rows around it. Declaring another container
   * type for this id in the layout would make bind throw ClassCastException at its lookup, not a
   * missing-id error.
   */
  @NonNull
  public final FrameLayout changePhoneLayout;

  @NonNull
  public final LinearLayout chatPwdLayout;

  @NonNull
  public final LinearLayout commonPrivacyLayout;

  @NonNull
  public final LinearLayout destroyAccountLayout;

  @NonNull
  public final LinearLayout deviceLayout;

  @NonNull
  public final LinearLayout disconnectedScreenSaverLayout;

  /**
   * One of six fields typed as SwitchView from the base module rather than a platform switch, so
   * the layout must use that class or a subclass under each of these ids.
   */
  @NonNull
  public final SwitchView disconnectedSwitch;

  @NonNull
  public final LinearLayout faceLoginLayout;

  @NonNull
  public final TextView faceLoginStatusTv;

  @NonNull
  public final SwitchView faceLoginSwitch;

  @NonNull
  public final SwitchView hideLastSeenSwitch;

  @NonNull
  public final SwitchView idSwitch;

  @NonNull
  public final LinearLayout lockScreenPasswordLayout;

  @NonNull
  public final LinearLayout loginPwdLayout;

  @NonNull
  public final LinearLayout payPwdLayout;

  @NonNull
  public final SwitchView phoneSwitch;

  @NonNull
  public final LinearLayout realNameLayout;

  @NonNull
  public final TextView realNameStatusTv;

  /**
   * The same id name appears in the settings layout binding, but resolution happens only inside
   * this tree, so the two never collide at runtime.
   */
  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final TextView searchIdTv;

  @NonNull
  public final LinearLayout searchWithId;

  @NonNull
  public final LinearLayout searchWithPhoneLayout;

  @NonNull
  public final SwitchView stealthSwitch;

  @NonNull
  public final TextView tvScreenLockStatus;

  @NonNull
  public final LinearLayout userStatusLayout;

  private ActSettingSecurityLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout blackListLayout, @NonNull FrameLayout changePhoneLayout,
      @NonNull LinearLayout chatPwdLayout, @NonNull LinearLayout commonPrivacyLayout,
      @NonNull LinearLayout destroyAccountLayout, @NonNull LinearLayout deviceLayout,
      @NonNull LinearLayout disconnectedScreenSaverLayout,
      @NonNull SwitchView disconnectedSwitch, @NonNull LinearLayout faceLoginLayout,
      @NonNull TextView faceLoginStatusTv, @NonNull SwitchView faceLoginSwitch,
      @NonNull SwitchView hideLastSeenSwitch, @NonNull SwitchView idSwitch,
      @NonNull LinearLayout lockScreenPasswordLayout, @NonNull LinearLayout loginPwdLayout,
      @NonNull LinearLayout payPwdLayout, @NonNull SwitchView phoneSwitch,
      @NonNull LinearLayout realNameLayout, @NonNull TextView realNameStatusTv,
      @NonNull SmartRefreshLayout refreshLayout, @NonNull TextView searchIdTv,
      @NonNull LinearLayout searchWithId, @NonNull LinearLayout searchWithPhoneLayout,
      @NonNull SwitchView stealthSwitch, @NonNull TextView tvScreenLockStatus,
      @NonNull LinearLayout userStatusLayout) {
    this.rootView = rootView;
    this.blackListLayout = blackListLayout;
    this.changePhoneLayout = changePhoneLayout;
    this.chatPwdLayout = chatPwdLayout;
    this.commonPrivacyLayout = commonPrivacyLayout;
    this.destroyAccountLayout = destroyAccountLayout;
    this.deviceLayout = deviceLayout;
    this.disconnectedScreenSaverLayout = disconnectedScreenSaverLayout;
    this.disconnectedSwitch = disconnectedSwitch;
    this.faceLoginLayout = faceLoginLayout;
    this.faceLoginStatusTv = faceLoginStatusTv;
    this.faceLoginSwitch = faceLoginSwitch;
    this.hideLastSeenSwitch = hideLastSeenSwitch;
    this.idSwitch = idSwitch;
    this.lockScreenPasswordLayout = lockScreenPasswordLayout;
    this.loginPwdLayout = loginPwdLayout;
    this.payPwdLayout = payPwdLayout;
    this.phoneSwitch = phoneSwitch;
    this.realNameLayout = realNameLayout;
    this.realNameStatusTv = realNameStatusTv;
    this.refreshLayout = refreshLayout;
    this.searchIdTv = searchIdTv;
    this.searchWithId = searchWithId;
    this.searchWithPhoneLayout = searchWithPhoneLayout;
    this.stealthSwitch = stealthSwitch;
    this.tvScreenLockStatus = tvScreenLockStatus;
    this.userStatusLayout = userStatusLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root this binding was built from, which is the view inflate attached or is
    // expected to be placed on screen.
    return rootView;
  }

  @NonNull
  public static ActSettingSecurityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the returned root has no container layout
    // params until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActSettingSecurityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attachToRoot false lets the parent generate layout params for
    // the root, and makes inflate return the root itself rather than the parent.
    View root = inflater.inflate(R.layout.act_setting_security_layout, parent, false);
    // A true attachToParent with a null parent reaches addView on null and throws
    // NullPointerException, so callers that attach must supply a container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActSettingSecurityLayoutBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, when the labelled block is left early, it still holds
    // the id that could not be found.
    int id;
    // Breaking out of this labelled block replaces a return; only the code after the block runs,
    // and that code always throws. With several ids missing, only the earliest in field order is
    // reported; for example, an absent chatPwdLayout hides an absent userStatusLayout.
    missingId: {
      id = R.id.blackListLayout;
      // findChildViewById looks only beneath rootView and yields null for an id that is absent.
      LinearLayout blackListLayout = ViewBindings.findChildViewById(rootView, id);
      if (blackListLayout == null) {
        break missingId;
      }

      id = R.id.changePhoneLayout;
      FrameLayout changePhoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (changePhoneLayout == null) {
        break missingId;
      }

      id = R.id.chatPwdLayout;
      LinearLayout chatPwdLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatPwdLayout == null) {
        break missingId;
      }

      id = R.id.commonPrivacyLayout;
      LinearLayout commonPrivacyLayout = ViewBindings.findChildViewById(rootView, id);
      if (commonPrivacyLayout == null) {
        break missingId;
      }

      id = R.id.destroyAccountLayout;
      LinearLayout destroyAccountLayout = ViewBindings.findChildViewById(rootView, id);
      if (destroyAccountLayout == null) {
        break missingId;
      }

      id = R.id.deviceLayout;
      LinearLayout deviceLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceLayout == null) {
        break missingId;
      }

      id = R.id.disconnectedScreenSaverLayout;
      LinearLayout disconnectedScreenSaverLayout = ViewBindings.findChildViewById(rootView, id);
      if (disconnectedScreenSaverLayout == null) {
        break missingId;
      }

      id = R.id.disconnectedSwitch;
      SwitchView disconnectedSwitch = ViewBindings.findChildViewById(rootView, id);
      if (disconnectedSwitch == null) {
        break missingId;
      }

      id = R.id.faceLoginLayout;
      LinearLayout faceLoginLayout = ViewBindings.findChildViewById(rootView, id);
      if (faceLoginLayout == null) {
        break missingId;
      }

      id = R.id.faceLoginStatusTv;
      TextView faceLoginStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (faceLoginStatusTv == null) {
        break missingId;
      }

      id = R.id.faceLoginSwitch;
      SwitchView faceLoginSwitch = ViewBindings.findChildViewById(rootView, id);
      if (faceLoginSwitch == null) {
        break missingId;
      }

      id = R.id.hideLastSeenSwitch;
      SwitchView hideLastSeenSwitch = ViewBindings.findChildViewById(rootView, id);
      if (hideLastSeenSwitch == null) {
        break missingId;
      }

      id = R.id.idSwitch;
      SwitchView idSwitch = ViewBindings.findChildViewById(rootView, id);
      if (idSwitch == null) {
        break missingId;
      }

      id = R.id.lockScreenPasswordLayout;
      LinearLayout lockScreenPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (lockScreenPasswordLayout == null) {
        break missingId;
      }

      id = R.id.loginPwdLayout;
      LinearLayout loginPwdLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginPwdLayout == null) {
        break missingId;
      }

      id = R.id.payPwdLayout;
      LinearLayout payPwdLayout = ViewBindings.findChildViewById(rootView, id);
      if (payPwdLayout == null) {
        break missingId;
      }

      id = R.id.phoneSwitch;
      SwitchView phoneSwitch = ViewBindings.findChildViewById(rootView, id);
      if (phoneSwitch == null) {
        break missingId;
      }

      id = R.id.realNameLayout;
      LinearLayout realNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (realNameLayout == null) {
        break missingId;
      }

      id = R.id.realNameStatusTv;
      TextView realNameStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (realNameStatusTv == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.searchIdTv;
      TextView searchIdTv = ViewBindings.findChildViewById(rootView, id);
      if (searchIdTv == null) {
        break missingId;
      }

      id = R.id.searchWithId;
      LinearLayout searchWithId = ViewBindings.findChildViewById(rootView, id);
      if (searchWithId == null) {
        break missingId;
      }

      id = R.id.searchWithPhoneLayout;
      LinearLayout searchWithPhoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchWithPhoneLayout == null) {
        break missingId;
      }

      id = R.id.stealthSwitch;
      SwitchView stealthSwitch = ViewBindings.findChildViewById(rootView, id);
      if (stealthSwitch == null) {
        break missingId;
      }

      id = R.id.tvScreenLockStatus;
      TextView tvScreenLockStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvScreenLockStatus == null) {
        break missingId;
      }

      id = R.id.userStatusLayout;
      LinearLayout userStatusLayout = ViewBindings.findChildViewById(rootView, id);
      if (userStatusLayout == null) {
        break missingId;
      }

      // The root cast runs last, so a wrong root type surfaces as ClassCastException only when
      // every child is present.
      return new ActSettingSecurityLayoutBinding((LinearLayout) rootView, blackListLayout,
          changePhoneLayout, chatPwdLayout, commonPrivacyLayout, destroyAccountLayout, deviceLayout,
          disconnectedScreenSaverLayout, disconnectedSwitch, faceLoginLayout, faceLoginStatusTv,
          faceLoginSwitch, hideLastSeenSwitch, idSwitch, lockScreenPasswordLayout, loginPwdLayout,
          payPwdLayout, phoneSwitch, realNameLayout, realNameStatusTv, refreshLayout, searchIdTv,
          searchWithId, searchWithPhoneLayout, stealthSwitch, tvScreenLockStatus, userStatusLayout);
    }
    // getResourceName expands the int id held in id into its package:type/entry resource name for
    // the error text.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so bind and both inflate methods declare
    // nothing, and a layout that drops any of these ids fails at the first bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
