/*
 * Binds the views of the crystal gift chat item layout into typed fields, so callers reach each
 * child without repeated lookups. Either inflate overload inflates the layout and hands the root
 * to bind. bind finds each required child by ID and builds the instance, and any absent child ends
 * binding with an exception naming that ID. The root must be a LinearLayout, and the
 * crystalGiftView field holds that same root object.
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

import com.chat.base.views.BubbleLayout;

public final class ChatItemCrystalGiftBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView crystalGiftBgIV;

  @NonNull
  public final BubbleLayout crystalGiftBubbleLayout;

  @NonNull
  public final TextView crystalGiftSubTitleTv;

  @NonNull
  public final TextView crystalGiftTitleTv;

  @NonNull
  public final TextView crystalGiftTypeTv;

  /**
   * Not a child lookup: bind sets this to the root view itself, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout crystalGiftView;

  private ChatItemCrystalGiftBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView crystalGiftBgIV, @NonNull BubbleLayout crystalGiftBubbleLayout,
      @NonNull TextView crystalGiftSubTitleTv, @NonNull TextView crystalGiftTitleTv,
      @NonNull TextView crystalGiftTypeTv, @NonNull LinearLayout crystalGiftView) {
    this.rootView = rootView;
    this.crystalGiftBgIV = crystalGiftBgIV;
    this.crystalGiftBubbleLayout = crystalGiftBubbleLayout;
    this.crystalGiftSubTitleTv = crystalGiftSubTitleTv;
    this.crystalGiftTitleTv = crystalGiftTitleTv;
    this.crystalGiftTypeTv = crystalGiftTypeTv;
    this.crystalGiftView = crystalGiftView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemCrystalGiftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemCrystalGiftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while always using false lets the parent supply layout parameters without
    // attaching. Attachment is done separately below, so attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.chat_item_crystal_gift, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemCrystalGiftBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching. A null result breaks out of this labelled
    // block, leaving id as the first missing view, checked in field order, for the error message
    // below.
    missingId: {
      id = R.id.crystal_gift_bg_i_v;
      AppCompatImageView crystalGiftBgIV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftBgIV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_bubble_layout;
      BubbleLayout crystalGiftBubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftBubbleLayout == null) {
        break missingId;
      }

      id = R.id.crystal_gift_sub_title_tv;
      TextView crystalGiftSubTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftSubTitleTv == null) {
        break missingId;
      }

      id = R.id.crystal_gift_title_tv;
      TextView crystalGiftTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftTitleTv == null) {
        break missingId;
      }

      id = R.id.crystal_gift_type_tv;
      TextView crystalGiftTypeTv = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftTypeTv == null) {
        break missingId;
      }

      // Casts rather than looking up a child, so a root that is not a LinearLayout fails here with
      // ClassCastException instead of the missing-ID error.
      LinearLayout crystalGiftView = (LinearLayout) rootView;

      return new ChatItemCrystalGiftBinding((LinearLayout) rootView, crystalGiftBgIV,
          crystalGiftBubbleLayout, crystalGiftSubTitleTv, crystalGiftTitleTv, crystalGiftTypeTv,
          crystalGiftView);
    }
    // Reached only through a break, this turns the numeric ID into its resource name so the
    // exception identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
