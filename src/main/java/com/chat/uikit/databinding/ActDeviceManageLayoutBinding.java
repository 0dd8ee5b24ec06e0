/*
 * Binds act_device_manage_layout, holding its LinearLayout root plus a nested LinearLayout, a
 * TextView, a SwitchView from the base module and a RecyclerView as typed fields. inflate inflates
 * without attaching, adds the root to a parent only when asked, and then delegates to bind. bind
 * resolves the four children by id in declaration order, returning a fully populated instance or
 * throwing NullPointerException with the resource name of the first one absent. No other code path
 * builds an instance, because the constructor is private.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.SwitchView;
import com.chat.uikit.R;

public final class ActDeviceManageLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout deviceLayout;

  @NonNull
  public final TextView deviceLockDescTv;

  /**
   * The view found under this id is assigned to SwitchView, so a view of a different class with
   * the same id makes bind fail with ClassCastException.
   */
  @NonNull
  public final SwitchView deviceSwitchView;

  @NonNull
  public final RecyclerView recyclerView;

  private ActDeviceManageLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout deviceLayout, @NonNull TextView deviceLockDescTv,
      @NonNull SwitchView deviceSwitchView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.deviceLayout = deviceLayout;
    this.deviceLockDescTv = deviceLockDescTv;
    this.deviceSwitchView = deviceSwitchView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActDeviceManageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attach: the root's XML layout params are not resolved and the caller
    // must place the view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActDeviceManageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the layout root itself; attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.act_device_manage_layout, parent, false);
    // Requires a non-null parent whenever attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActDeviceManageLayoutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // The ids are checked in the order deviceLayout, deviceLockDescTv, deviceSwitchView,
      // recyclerView; if only recyclerView is absent, all three earlier lookups run first and
      // recyclerView is reported.
      id = R.id.deviceLayout;
      LinearLayout deviceLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceLayout == null) {
        break missingId;
      }

      id = R.id.deviceLockDescTv;
      TextView deviceLockDescTv = ViewBindings.findChildViewById(rootView, id);
      if (deviceLockDescTv == null) {
        break missingId;
      }

      id = R.id.deviceSwitchView;
      SwitchView deviceSwitchView = ViewBindings.findChildViewById(rootView, id);
      if (deviceSwitchView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded; the root must be a LinearLayout for the cast to
      // succeed.
      return new ActDeviceManageLayoutBinding((LinearLayout) rootView, deviceLayout,
          deviceLockDescTv, deviceSwitchView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
