/*
 * View binding for the gift detail screen: inflate builds the layout and bind resolves fourteen
 * required children. These run from the header image and title texts through the receive-quantity
 * rows, tip and remark texts to the record RecyclerView and its empty-state text. Lookups run in a
 * fixed order and stop at the first absent view, throwing a NullPointerException that names its
 * resource. The root must be a LinearLayout because bind casts it, and each field's type matches
 * the view class expected under that id.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.crystalgift.R;

public final class ActGroupSendCrystalGiftDetailLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView crystalGiftDetailDescideTV;

  @NonNull
  public final AppCompatImageView crystalGiftDetailIV;

  @NonNull
  public final TextView crystalGiftDetailTitleTV;

  @NonNull
  public final LinearLayout crystalGiftReceiveQuantityLayout;

  @NonNull
  public final TextView crystalGiftReceiveQuantityTV;

  @NonNull
  public final LinearLayout crystalGiftReceiveQuantityTitleLayout;

  @NonNull
  public final TextView crystalGiftReceiveQuantityTitleTV;

  @NonNull
  public final TextView crystalGiftReceiveTV;

  @NonNull
  public final LinearLayout crystalGiftTipLayout;

  @NonNull
  public final TextView recordEmptyTV;

  @NonNull
  public final RecyclerView recyclerRecordView;

  @NonNull
  public final AppCompatTextView remarkTipTV;

  @NonNull
  public final LinearLayout resetHeadLayout;

  @NonNull
  public final AppCompatImageView userImageAvIV;

  /**
   * Private so instances come only from bind, which has already found every argument.
   */
  private ActGroupSendCrystalGiftDetailLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView crystalGiftDetailDescideTV,
      @NonNull AppCompatImageView crystalGiftDetailIV,
      @NonNull TextView crystalGiftDetailTitleTV,
      @NonNull LinearLayout crystalGiftReceiveQuantityLayout,
      @NonNull TextView crystalGiftReceiveQuantityTV,
      @NonNull LinearLayout crystalGiftReceiveQuantityTitleLayout,
      @NonNull TextView crystalGiftReceiveQuantityTitleTV,
      @NonNull TextView crystalGiftReceiveTV, @NonNull LinearLayout crystalGiftTipLayout,
      @NonNull TextView recordEmptyTV, @NonNull RecyclerView recyclerRecordView,
      @NonNull AppCompatTextView remarkTipTV, @NonNull LinearLayout resetHeadLayout,
      @NonNull AppCompatImageView userImageAvIV) {
    this.rootView = rootView;
    this.crystalGiftDetailDescideTV = crystalGiftDetailDescideTV;
    this.crystalGiftDetailIV = crystalGiftDetailIV;
    this.crystalGiftDetailTitleTV = crystalGiftDetailTitleTV;
    this.crystalGiftReceiveQuantityLayout = crystalGiftReceiveQuantityLayout;
    this.crystalGiftReceiveQuantityTV = crystalGiftReceiveQuantityTV;
    this.crystalGiftReceiveQuantityTitleLayout = crystalGiftReceiveQuantityTitleLayout;
    this.crystalGiftReceiveQuantityTitleTV = crystalGiftReceiveQuantityTitleTV;
    this.crystalGiftReceiveTV = crystalGiftReceiveTV;
    this.crystalGiftTipLayout = crystalGiftTipLayout;
    this.recordEmptyTV = recordEmptyTV;
    this.recyclerRecordView = recyclerRecordView;
    this.remarkTipTV = remarkTipTV;
    this.resetHeadLayout = resetHeadLayout;
    this.userImageAvIV = userImageAvIV;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActGroupSendCrystalGiftDetailLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActGroupSendCrystalGiftDetailLayoutBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent only supplies layout params; the root is added to parent by hand
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.act_group_send_crystal_gift_detail_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActGroupSendCrystalGiftDetailLayoutBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a break can report which view was missing.
    int id;
    missingId: {
      // Each step sets id before its lookup, so a break leaves id on the view that failed; for
      // example, if crystal_gift_tip_layout is absent, the eight lookups before it succeeded and
      // the message names that id.
      id = R.id.crystal_gift_detail_descide_t_v;
      TextView crystalGiftDetailDescideTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftDetailDescideTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_detail_i_v;
      // findChildViewById returns the type the assignment asks for, so a view of another class
      // under this id fails with a ClassCastException rather than the missing-view message.
      AppCompatImageView crystalGiftDetailIV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftDetailIV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_detail_title_t_v;
      TextView crystalGiftDetailTitleTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftDetailTitleTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_receive_quantity_layout;
      LinearLayout crystalGiftReceiveQuantityLayout = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftReceiveQuantityLayout == null) {
        break missingId;
      }

      id = R.id.crystal_gift_receive_quantity_t_v;
      TextView crystalGiftReceiveQuantityTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftReceiveQuantityTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_receive_quantity_title_layout;
      LinearLayout crystalGiftReceiveQuantityTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftReceiveQuantityTitleLayout == null) {
        break missingId;
      }

      id = R.id.crystal_gift_receive_quantity_title_t_v;
      TextView crystalGiftReceiveQuantityTitleTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftReceiveQuantityTitleTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_receive_t_v;
      TextView crystalGiftReceiveTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftReceiveTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_tip_layout;
      LinearLayout crystalGiftTipLayout = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftTipLayout == null) {
        break missingId;
      }

      id = R.id.record_empty_t_v;
      TextView recordEmptyTV = ViewBindings.findChildViewById(rootView, id);
      if (recordEmptyTV == null) {
        break missingId;
      }

      id = R.id.recycler_record_view;
      // bind only finds the RecyclerView; no adapter or layout manager is set here.
      RecyclerView recyclerRecordView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerRecordView == null) {
        break missingId;
      }

      id = R.id.remark_tip_t_v;
      AppCompatTextView remarkTipTV = ViewBindings.findChildViewById(rootView, id);
      if (remarkTipTV == null) {
        break missingId;
      }

      id = R.id.reset_head_layout;
      LinearLayout resetHeadLayout = ViewBindings.findChildViewById(rootView, id);
      if (resetHeadLayout == null) {
        break missingId;
      }

      id = R.id.user_image_av_i_v;
      AppCompatImageView userImageAvIV = ViewBindings.findChildViewById(rootView, id);
      if (userImageAvIV == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed. The argument order must follow the
      // constructor's parameters, since several neighbours share a type and a swap would still
      // compile.
      return new ActGroupSendCrystalGiftDetailLayoutBinding((LinearLayout) rootView,
          crystalGiftDetailDescideTV, crystalGiftDetailIV, crystalGiftDetailTitleTV,
          crystalGiftReceiveQuantityLayout, crystalGiftReceiveQuantityTV,
          crystalGiftReceiveQuantityTitleLayout, crystalGiftReceiveQuantityTitleTV,
          crystalGiftReceiveTV, crystalGiftTipLayout, recordEmptyTV, recyclerRecordView,
          remarkTipTV, resetHeadLayout, userImageAvIV);
    }
    // Runs only after a break; getResourceName maps the stored id to its package:type/name string
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
