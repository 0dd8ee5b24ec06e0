/*
 * Binds a LinearLayout footer that holds an ImageView and a TextView. bind searches only for those
 * two ids, and llyAction is not looked up but taken from the root itself. As a result, llyAction
 * and getRoot return the same view. Both inflate overloads go through bind, and a missing child
 * ends in a NullPointerException naming its id.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class MemberActionFooterLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivActionDel;

  /**
   * Same reference as rootView, set in bind by casting the root rather than by an id lookup.
   */
  @NonNull
  public final LinearLayout llyAction;

  @NonNull
  public final TextView tvActionAdd;

  private MemberActionFooterLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivActionDel, @NonNull LinearLayout llyAction,
      @NonNull TextView tvActionAdd) {
    this.rootView = rootView;
    this.ivActionDel = ivActionDel;
    this.llyAction = llyAction;
    this.tvActionAdd = tvActionAdd;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MemberActionFooterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MemberActionFooterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation; the separate addView needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.member_action_footer_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MemberActionFooterLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.ivActionDel;
      ImageView ivActionDel = ViewBindings.findChildViewById(rootView, id);
      if (ivActionDel == null) {
        break missingId;
      }

      // The cast needs no null check, so nothing breaks out here and id still carries the
      // ivActionDel id until the next assignment; a root that is not a LinearLayout throws
      // ClassCastException instead.
      LinearLayout llyAction = (LinearLayout) rootView;

      id = R.id.tvActionAdd;
      TextView tvActionAdd = ViewBindings.findChildViewById(rootView, id);
      if (tvActionAdd == null) {
        break missingId;
      }

      return new MemberActionFooterLayoutBinding((LinearLayout) rootView, ivActionDel, llyAction,
          tvActionAdd);
    }
    // Only a break leads here, so id is the absent view's id, shown as package:type/entry text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
