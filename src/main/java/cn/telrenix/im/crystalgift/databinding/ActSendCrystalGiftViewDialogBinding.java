/*
 * Holds typed references to the views of the crystal-gift sending dialog layout: a close icon,
 * quantity and remark inputs, a quantity text, a header row and a send button. Inflate builds the
 * layout and passes its root to bind. Bind checks six ids in order and passes the found views to
 * the private constructor. The root must be a LinearLayout, and it also fills crystalGiftLayout.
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

public final class ActSendCrystalGiftViewDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView closeIV;

  /**
   * Holds the root view itself rather than a child, so it and getRoot() return the same object.
   */
  @NonNull
  public final LinearLayout crystalGiftLayout;

  @NonNull
  public final AppCompatEditText quantityEt;

  @NonNull
  public final TextView quantityTV;

  @NonNull
  public final AppCompatEditText remarkEt;

  @NonNull
  public final LinearLayout resetHeadLayout;

  @NonNull
  public final TextView sendButton;

  /**
   * Private, so instances are created only by bind once every lookup has succeeded.
   */
  private ActSendCrystalGiftViewDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView closeIV, @NonNull LinearLayout crystalGiftLayout,
      @NonNull AppCompatEditText quantityEt, @NonNull TextView quantityTV,
      @NonNull AppCompatEditText remarkEt, @NonNull LinearLayout resetHeadLayout,
      @NonNull TextView sendButton) {
    this.rootView = rootView;
    this.closeIV = closeIV;
    this.crystalGiftLayout = crystalGiftLayout;
    this.quantityEt = quantityEt;
    this.quantityTV = quantityTV;
    this.remarkEt = remarkEt;
    this.resetHeadLayout = resetHeadLayout;
    this.sendButton = sendButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActSendCrystalGiftViewDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActSendCrystalGiftViewDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the returned view is this layout's root; the parent,
    // if any, only supplies layout params.
    View root = inflater.inflate(R.layout.act_send_crystal_gift_view_dialog, parent, false);
    // A null parent with attachToParent true throws in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActSendCrystalGiftViewDialogBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out and is reported by id.
    int id;
    // Only the first missing id is reported, because each failed lookup leaves the block right
    // away with id still set.
    missingId: {
      id = R.id.close_i_v;
      AppCompatImageView closeIV = ViewBindings.findChildViewById(rootView, id);
      if (closeIV == null) {
        break missingId;
      }

      // The root is cast without a lookup. This runs only after close_i_v is found, so a missing
      // close_i_v is reported before a wrong root type is.
      LinearLayout crystalGiftLayout = (LinearLayout) rootView;

      id = R.id.quantity_et;
      AppCompatEditText quantityEt = ViewBindings.findChildViewById(rootView, id);
      if (quantityEt == null) {
        break missingId;
      }

      id = R.id.quantity_t_v;
      TextView quantityTV = ViewBindings.findChildViewById(rootView, id);
      if (quantityTV == null) {
        break missingId;
      }

      id = R.id.remark_et;
      AppCompatEditText remarkEt = ViewBindings.findChildViewById(rootView, id);
      if (remarkEt == null) {
        break missingId;
      }

      id = R.id.reset_head_layout;
      LinearLayout resetHeadLayout = ViewBindings.findChildViewById(rootView, id);
      if (resetHeadLayout == null) {
        break missingId;
      }

      id = R.id.send_button;
      TextView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      // Uses the same cast root for rootView and crystalGiftLayout.
      return new ActSendCrystalGiftViewDialogBinding((LinearLayout) rootView, closeIV,
          crystalGiftLayout, quantityEt, quantityTV, remarkEt, resetHeadLayout, sendButton);
    }
    // The message carries the resource name of the failing id, for example the entry quantity_et
    // if that lookup broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
