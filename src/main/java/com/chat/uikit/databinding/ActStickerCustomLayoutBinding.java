/*
 * Binds the custom sticker screen layout. inflate builds the act_sticker_custom_layout tree, and
 * bind resolves four children by id, throwing with the first missing id's name. The root
 * LinearLayout is stored twice: once as the private root returned by getRoot, and once as the
 * public rootLayout field.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ActStickerCustomLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rcyStickerCustom;

  @NonNull
  public final RelativeLayout rlyManager;

  /**
   * Refers to the same object as rootView, so the root can be reached either through this field or
   * through getRoot.
   */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final TextView tvAddTop;

  @NonNull
  public final TextView tvDelete;

  private ActStickerCustomLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rcyStickerCustom, @NonNull RelativeLayout rlyManager,
      @NonNull LinearLayout rootLayout, @NonNull TextView tvAddTop, @NonNull TextView tvDelete) {
    this.rootView = rootView;
    this.rcyStickerCustom = rcyStickerCustom;
    this.rlyManager = rlyManager;
    this.rootLayout = rootLayout;
    this.tvAddTop = tvAddTop;
    this.tvDelete = tvDelete;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActStickerCustomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActStickerCustomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent here only supplies layout params. Attaching happens in the branch below, which needs
    // parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.act_sticker_custom_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActStickerCustomLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.rcyStickerCustom;
      RecyclerView rcyStickerCustom = ViewBindings.findChildViewById(rootView, id);
      if (rcyStickerCustom == null) {
        break missingId;
      }

      id = R.id.rlyManager;
      RelativeLayout rlyManager = ViewBindings.findChildViewById(rootView, id);
      if (rlyManager == null) {
        break missingId;
      }

      // The root is taken by a cast instead of a lookup, because findChildViewById searches only
      // beneath rootView and would never match the root's own id. No missing-id check applies
      // here, but a root that is not a LinearLayout throws ClassCastException before the last two
      // lookups run.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.tvAddTop;
      TextView tvAddTop = ViewBindings.findChildViewById(rootView, id);
      if (tvAddTop == null) {
        break missingId;
      }

      id = R.id.tvDelete;
      TextView tvDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvDelete == null) {
        break missingId;
      }

      return new ActStickerCustomLayoutBinding((LinearLayout) rootView, rcyStickerCustom,
          rlyManager, rootLayout, tvAddTop, tvDelete);
    }
    // Reached only through a break, with id still holding the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
