/*
 * Holds typed references to the views of the crystal-gift detail layout: title, image and
 * description texts, the receive-quantity rows, a tip row, a remark text, and a record list with
 * an empty-state text. Inflate builds the layout and hands its root to bind. Bind finds each of
 * thirteen views by id, then builds the instance through the private constructor. The first id not
 * found ends binding with a NullPointerException that names it, and the root must be a
 * LinearLayout.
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

public final class ActSendCrystalGiftDetailLayoutBinding implements ViewBinding {
  /**
   * Unlike the dialog bindings, no other field here shares this root object; getRoot returns it.
   */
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

  /**
   * Bound as a RecyclerView, so the view with this id in the layout must be a RecyclerView or a
   * subclass of it.
   */
  @NonNull
  public final RecyclerView recyclerRecordView;

  /**
   * Typed as AppCompatTextView rather than TextView, so the inflated view must be at least that
   * type.
   */
  @NonNull
  public final AppCompatTextView remarkTipTV;

  /**
   * This id name is also used by the sending dialog layouts. Lookups only search under the root
   * passed to bind, so the views in different layouts do not get mixed up.
   */
  @NonNull
  public final LinearLayout resetHeadLayout;

  /**
   * Private, so instances exist only after bind has found every view.
   */
  private ActSendCrystalGiftDetailLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView crystalGiftDetailDescideTV, @NonNull AppCompatImageView crystalGiftDetailIV,
      @NonNull TextView crystalGiftDetailTitleTV,
      @NonNull LinearLayout crystalGiftReceiveQuantityLayout,
      @NonNull TextView crystalGiftReceiveQuantityTV,
      @NonNull LinearLayout crystalGiftReceiveQuantityTitleLayout,
      @NonNull TextView crystalGiftReceiveQuantityTitleTV,
      @NonNull TextView crystalGiftReceiveTV, @NonNull LinearLayout crystalGiftTipLayout,
      @NonNull TextView recordEmptyTV, @NonNull RecyclerView recyclerRecordView,
      @NonNull AppCompatTextView remarkTipTV, @NonNull LinearLayout resetHeadLayout) {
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
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActSendCrystalGiftDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent given, the layout is inflated detached and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActSendCrystalGiftDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater, so the returned view is the layout root that
    // bind expects.
    View root = inflater.inflate(R.layout.act_send_crystal_gift_detail_layout, parent, false);
    // A true flag with a null parent fails in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup returns the type of the variable it is assigned to. If a view with the id exists
   * but has a different type, a ClassCastException is thrown instead of the missing-view error
   * below.
   */
  @NonNull
  public static ActSendCrystalGiftDetailLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out and is reported by id.
    int id;
    // Thirteen lookups in a fixed order. If both recycler_record_view and remark_tip_t_v are
    // missing, id ends at recycler_record_view, and only that one is reported.
    missingId: {
      id = R.id.crystal_gift_detail_descide_t_v;
      TextView crystalGiftDetailDescideTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftDetailDescideTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_detail_i_v;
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

      // The root is cast only here, so a root that is not a LinearLayout fails after all lookups
      // have passed.
      return new ActSendCrystalGiftDetailLayoutBinding((LinearLayout) rootView,
          crystalGiftDetailDescideTV, crystalGiftDetailIV, crystalGiftDetailTitleTV,
          crystalGiftReceiveQuantityLayout, crystalGiftReceiveQuantityTV,
          crystalGiftReceiveQuantityTitleLayout, crystalGiftReceiveQuantityTitleTV,
          crystalGiftReceiveTV, crystalGiftTipLayout, recordEmptyTV, recyclerRecordView,
          remarkTipTV, resetHeadLayout);
    }
    // Turns the id that was left in place at the break into its readable resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
