/*
 * Holds typed references to the six views of the crystal-gift receiving dialog layout. Inflate
 * builds the layout and passes its root to bind; bind finds each view by id and passes them to the
 * private constructor. Binding fails with a NullPointerException naming the first id not found.
 * The root must be a LinearLayout.
 */
package cn.telrenix.im.crystalgift.databinding;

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

import cn.telrenix.im.crystalgift.R;

public final class ActReceiveCrystalGiftDialogBinding implements ViewBinding {
  /**
   * The view getRoot returns; it is set from the cast root in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView closeCrystalGiftIV;

  @NonNull
  public final TextView goldBeanActionTV;

  @NonNull
  public final AppCompatImageView openCrystalGiftIV;

  @NonNull
  public final TextView receiveDescribeTV;

  @NonNull
  public final TextView receiveTitleTV;

  @NonNull
  public final AppCompatImageView userImageAvIV;

  /**
   * Private, so the only way to get an instance is through bind, after all six lookups succeed.
   */
  private ActReceiveCrystalGiftDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView closeCrystalGiftIV, @NonNull TextView goldBeanActionTV,
      @NonNull AppCompatImageView openCrystalGiftIV, @NonNull TextView receiveDescribeTV,
      @NonNull TextView receiveTitleTV, @NonNull AppCompatImageView userImageAvIV) {
    this.rootView = rootView;
    this.closeCrystalGiftIV = closeCrystalGiftIV;
    this.goldBeanActionTV = goldBeanActionTV;
    this.openCrystalGiftIV = openCrystalGiftIV;
    this.receiveDescribeTV = receiveDescribeTV;
    this.receiveTitleTV = receiveTitleTV;
    this.userImageAvIV = userImageAvIV;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActReceiveCrystalGiftDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached dialog layout, because the parent is null and attaching is off.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActReceiveCrystalGiftDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so root is the layout's own top view even when a parent is
    // given. Attaching, if wanted, happens through addView.
    View root = inflater.inflate(R.layout.act_receive_crystal_gift_dialog, parent, false);
    // With attachToParent set, a null parent makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActReceiveCrystalGiftDialogBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out and is reported by id.
    int id;
    // The lookups run in a fixed order. When several views are missing, only the earliest one in
    // this order is reported.
    missingId: {
      id = R.id.close_crystal_gift_i_v;
      AppCompatImageView closeCrystalGiftIV = ViewBindings.findChildViewById(rootView, id);
      if (closeCrystalGiftIV == null) {
        break missingId;
      }

      id = R.id.gold_bean_action_t_v;
      TextView goldBeanActionTV = ViewBindings.findChildViewById(rootView, id);
      if (goldBeanActionTV == null) {
        break missingId;
      }

      id = R.id.open_crystal_gift_i_v;
      AppCompatImageView openCrystalGiftIV = ViewBindings.findChildViewById(rootView, id);
      if (openCrystalGiftIV == null) {
        break missingId;
      }

      id = R.id.receive_describe_t_v;
      TextView receiveDescribeTV = ViewBindings.findChildViewById(rootView, id);
      if (receiveDescribeTV == null) {
        break missingId;
      }

      id = R.id.receive_title_t_v;
      TextView receiveTitleTV = ViewBindings.findChildViewById(rootView, id);
      if (receiveTitleTV == null) {
        break missingId;
      }

      id = R.id.user_image_av_i_v;
      AppCompatImageView userImageAvIV = ViewBindings.findChildViewById(rootView, id);
      if (userImageAvIV == null) {
        break missingId;
      }

      // This is the only cast of the root in this file. A root that is not a LinearLayout throws
      // ClassCastException only after all six lookups have succeeded.
      return new ActReceiveCrystalGiftDialogBinding((LinearLayout) rootView, closeCrystalGiftIV,
          goldBeanActionTV, openCrystalGiftIV, receiveDescribeTV, receiveTitleTV, userImageAvIV);
    }
    // Reports the id of the lookup that broke out, converted to its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
