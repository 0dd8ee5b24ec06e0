/*
 * Holds direct references to the views of the group crystal-gift sending dialog layout, so callers
 * use fields instead of repeated id lookups. Either inflate overload builds the layout and passes
 * its root to bind. Bind resolves each required child by id and hands the results to the private
 * constructor. Callers may also call bind directly on a view inflated elsewhere. All fields are
 * final and set once, and the root must be a LinearLayout. A missing child stops binding with a
 * NullPointerException that names that child's resource id.
 */
package cn.telrenix.im.crystalgift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.crystalgift.R;

public final class ActGroupSendCrystalGiftViewDialogBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind passes the same view object here and to crystalGiftLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView closeIV;

  @NonNull
  public final AppCompatEditText crystalGiftDescribeET;

  @NonNull
  public final TextView crystalGiftExclusiveTV;

  /**
   * Not a child of the root but the root itself, so this field, rootView and getRoot() all refer
   * to one object.
   */
  @NonNull
  public final LinearLayout crystalGiftLayout;

  @NonNull
  public final AppCompatEditText crystalGiftNumET;

  @NonNull
  public final AppCompatEditText crystalGiftQuantityEt;

  @NonNull
  public final TextView crystalGiftQuantityTV;

  @NonNull
  public final LinearLayout customLayout;

  @NonNull
  public final LinearLayout exclusiveLayout;

  @NonNull
  public final TextView numDwTV;

  @NonNull
  public final AppCompatImageView pingshouqiIV;

  @NonNull
  public final TextView quantityLeftDescTV;

  @NonNull
  public final LinearLayout resetHeadLayout;

  @NonNull
  public final TextView selectCrystalGiftTV;

  @NonNull
  public final TextView sendButton;

  /**
   * Private, so instances come only from bind, which passes a constructor argument only after its
   * lookup returned non-null.
   */
  private ActGroupSendCrystalGiftViewDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView closeIV, @NonNull AppCompatEditText crystalGiftDescribeET,
      @NonNull TextView crystalGiftExclusiveTV, @NonNull LinearLayout crystalGiftLayout,
      @NonNull AppCompatEditText crystalGiftNumET, @NonNull AppCompatEditText crystalGiftQuantityEt,
      @NonNull TextView crystalGiftQuantityTV, @NonNull LinearLayout customLayout,
      @NonNull LinearLayout exclusiveLayout, @NonNull TextView numDwTV,
      @NonNull AppCompatImageView pingshouqiIV, @NonNull TextView quantityLeftDescTV,
      @NonNull LinearLayout resetHeadLayout, @NonNull TextView selectCrystalGiftTV,
      @NonNull TextView sendButton) {
    this.rootView = rootView;
    this.closeIV = closeIV;
    this.crystalGiftDescribeET = crystalGiftDescribeET;
    this.crystalGiftExclusiveTV = crystalGiftExclusiveTV;
    this.crystalGiftLayout = crystalGiftLayout;
    this.crystalGiftNumET = crystalGiftNumET;
    this.crystalGiftQuantityEt = crystalGiftQuantityEt;
    this.crystalGiftQuantityTV = crystalGiftQuantityTV;
    this.customLayout = customLayout;
    this.exclusiveLayout = exclusiveLayout;
    this.numDwTV = numDwTV;
    this.pingshouqiIV = pingshouqiIV;
    this.quantityLeftDescTV = quantityLeftDescTV;
    this.resetHeadLayout = resetHeadLayout;
    this.selectCrystalGiftTV = selectCrystalGiftTV;
    this.sendButton = sendButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to resolve the root's layout attributes against,
   * and the result is left detached.
   */
  @NonNull
  public static ActGroupSendCrystalGiftViewDialogBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActGroupSendCrystalGiftViewDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so it returns the layout's own root rather than the
    // parent. The parent is used only to build the root's layout params, and attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.act_group_send_crystal_gift_view_dialog, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds any view whose hierarchy contains the fourteen ids below and whose root is a
   * LinearLayout. The root itself fills crystalGiftLayout without a lookup.
   */
  @NonNull
  public static ActGroupSendCrystalGiftViewDialogBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out and is reported by id.
    int id;
    // The id is written before each lookup, so after a break it still holds the id that failed.
    // For example, if close_i_v is found but crystal_gift_describe_e_t is not, id is left at
    // crystal_gift_describe_e_t.
    missingId: {
      id = R.id.close_i_v;
      AppCompatImageView closeIV = ViewBindings.findChildViewById(rootView, id);
      if (closeIV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_describe_e_t;
      AppCompatEditText crystalGiftDescribeET = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftDescribeET == null) {
        break missingId;
      }

      id = R.id.crystal_gift_exclusive_t_v;
      TextView crystalGiftExclusiveTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftExclusiveTV == null) {
        break missingId;
      }

      // There is no lookup here: the root is cast directly. A root of another type throws
      // ClassCastException at this point, before the later lookups run.
      LinearLayout crystalGiftLayout = (LinearLayout) rootView;

      id = R.id.crystal_gift_num_e_t;
      AppCompatEditText crystalGiftNumET = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftNumET == null) {
        break missingId;
      }

      id = R.id.crystal_gift_quantity_et;
      AppCompatEditText crystalGiftQuantityEt = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftQuantityEt == null) {
        break missingId;
      }

      id = R.id.crystal_gift_quantity_t_v;
      TextView crystalGiftQuantityTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftQuantityTV == null) {
        break missingId;
      }

      id = R.id.custom_layout;
      LinearLayout customLayout = ViewBindings.findChildViewById(rootView, id);
      if (customLayout == null) {
        break missingId;
      }

      id = R.id.exclusive_layout;
      LinearLayout exclusiveLayout = ViewBindings.findChildViewById(rootView, id);
      if (exclusiveLayout == null) {
        break missingId;
      }

      id = R.id.num_dw_t_v;
      TextView numDwTV = ViewBindings.findChildViewById(rootView, id);
      if (numDwTV == null) {
        break missingId;
      }

      id = R.id.pingshouqi_i_v;
      AppCompatImageView pingshouqiIV = ViewBindings.findChildViewById(rootView, id);
      if (pingshouqiIV == null) {
        break missingId;
      }

      id = R.id.quantity_left_desc_t_v;
      TextView quantityLeftDescTV = ViewBindings.findChildViewById(rootView, id);
      if (quantityLeftDescTV == null) {
        break missingId;
      }

      id = R.id.reset_head_layout;
      LinearLayout resetHeadLayout = ViewBindings.findChildViewById(rootView, id);
      if (resetHeadLayout == null) {
        break missingId;
      }

      id = R.id.select_crystal_gift_t_v;
      TextView selectCrystalGiftTV = ViewBindings.findChildViewById(rootView, id);
      if (selectCrystalGiftTV == null) {
        break missingId;
      }

      id = R.id.send_button;
      TextView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      // Casts the same root again for rootView, so the first and fifth arguments are the same
      // view.
      return new ActGroupSendCrystalGiftViewDialogBinding((LinearLayout) rootView, closeIV,
          crystalGiftDescribeET, crystalGiftExclusiveTV, crystalGiftLayout, crystalGiftNumET,
          crystalGiftQuantityEt, crystalGiftQuantityTV, customLayout, exclusiveLayout, numDwTV,
          pingshouqiIV, quantityLeftDescTV, resetHeadLayout, selectCrystalGiftTV, sendButton);
    }
    // getResourceName yields a name of the form package:id/entry, which makes the failing view
    // easy to find in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
