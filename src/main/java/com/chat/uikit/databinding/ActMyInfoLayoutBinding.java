/*
 * Gives typed access to the fifteen child views of act_my_info_layout: an avatar, text views for
 * name, identity, phone and sex, their row containers, two image views and a pull-to-refresh
 * container. inflate builds the view tree and forwards its root to bind. bind resolves every id in
 * turn and calls the private constructor only once all fifteen are found, so each public field
 * stays non-null for the life of the instance. Callers reach single views through the fields and
 * the whole tree through getRoot.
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

import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class ActMyInfoLayoutBinding implements ViewBinding {
  /**
   * Top-level LinearLayout of the inflated tree; it is private, so callers get it only via
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final AppCompatImageView copyIdentityIv;

  @NonNull
  public final LinearLayout headLayout;

  @NonNull
  public final TextView idLeftTv;

  @NonNull
  public final AppCompatImageView identityIv;

  @NonNull
  public final LinearLayout identityLayout;

  @NonNull
  public final TextView identityTv;

  @NonNull
  public final LinearLayout nameLayout;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final LinearLayout phoneLayout;

  @NonNull
  public final TextView phoneTv;

  @NonNull
  public final LinearLayout qrLayout;

  /**
   * Pull-to-refresh container from the SmartRefreshLayout library. Like every field here, it is a
   * view found under rootView, not one created by this class.
   */
  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final LinearLayout sexLayout;

  @NonNull
  public final TextView sexTv;

  /**
   * Private so that instances come only from bind, after every lookup has succeeded. It stores the
   * references without checking them again.
   */
  private ActMyInfoLayoutBinding(@NonNull LinearLayout rootView, @NonNull AvatarView avatarView,
      @NonNull AppCompatImageView copyIdentityIv, @NonNull LinearLayout headLayout,
      @NonNull TextView idLeftTv, @NonNull AppCompatImageView identityIv,
      @NonNull LinearLayout identityLayout, @NonNull TextView identityTv,
      @NonNull LinearLayout nameLayout, @NonNull TextView nameTv, @NonNull LinearLayout phoneLayout,
      @NonNull TextView phoneTv, @NonNull LinearLayout qrLayout,
      @NonNull SmartRefreshLayout refreshLayout, @NonNull LinearLayout sexLayout,
      @NonNull TextView sexTv) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.copyIdentityIv = copyIdentityIv;
    this.headLayout = headLayout;
    this.idLeftTv = idLeftTv;
    this.identityIv = identityIv;
    this.identityLayout = identityLayout;
    this.identityTv = identityTv;
    this.nameLayout = nameLayout;
    this.nameTv = nameTv;
    this.phoneLayout = phoneLayout;
    this.phoneTv = phoneTv;
    this.qrLayout = qrLayout;
    this.refreshLayout = refreshLayout;
    this.sexLayout = sexLayout;
    this.sexTv = sexTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActMyInfoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached and without layout params from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMyInfoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, and a non-null parent only lends layout params. Attaching
    // is done in the next step, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.act_my_info_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActMyInfoLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Ids are checked in field order, and the first absent one decides the message. A layout
    // lacking both headLayout and sexTv reports headLayout, because its lookup comes third and
    // sexTv's comes last.
    missingId: {
      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.copyIdentityIv;
      AppCompatImageView copyIdentityIv = ViewBindings.findChildViewById(rootView, id);
      if (copyIdentityIv == null) {
        break missingId;
      }

      id = R.id.headLayout;
      LinearLayout headLayout = ViewBindings.findChildViewById(rootView, id);
      if (headLayout == null) {
        break missingId;
      }

      id = R.id.idLeftTv;
      TextView idLeftTv = ViewBindings.findChildViewById(rootView, id);
      if (idLeftTv == null) {
        break missingId;
      }

      id = R.id.identityIv;
      AppCompatImageView identityIv = ViewBindings.findChildViewById(rootView, id);
      if (identityIv == null) {
        break missingId;
      }

      id = R.id.identityLayout;
      LinearLayout identityLayout = ViewBindings.findChildViewById(rootView, id);
      if (identityLayout == null) {
        break missingId;
      }

      id = R.id.identityTv;
      TextView identityTv = ViewBindings.findChildViewById(rootView, id);
      if (identityTv == null) {
        break missingId;
      }

      id = R.id.nameLayout;
      LinearLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.phoneLayout;
      LinearLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = R.id.phoneTv;
      TextView phoneTv = ViewBindings.findChildViewById(rootView, id);
      if (phoneTv == null) {
        break missingId;
      }

      id = R.id.qrLayout;
      LinearLayout qrLayout = ViewBindings.findChildViewById(rootView, id);
      if (qrLayout == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.sexLayout;
      LinearLayout sexLayout = ViewBindings.findChildViewById(rootView, id);
      if (sexLayout == null) {
        break missingId;
      }

      id = R.id.sexTv;
      TextView sexTv = ViewBindings.findChildViewById(rootView, id);
      if (sexTv == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Several neighbours share
      // a type (LinearLayout, TextView), so a swap would still compile and silently mix up views.
      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new ActMyInfoLayoutBinding((LinearLayout) rootView, avatarView, copyIdentityIv,
          headLayout, idLeftTv, identityIv, identityLayout, identityTv, nameLayout, nameTv,
          phoneLayout, phoneTv, qrLayout, refreshLayout, sexLayout, sexTv);
    }
    // Reached only via break, while id still holds the failing lookup; the message carries that
    // id's package-qualified resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
