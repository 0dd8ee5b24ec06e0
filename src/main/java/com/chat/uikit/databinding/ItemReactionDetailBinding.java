/*
 * Binds one reaction detail row: an AvatarView, an RLottieImageView and a TextView inside a
 * LinearLayout root. Both inflate overloads funnel into bind, which finds the three children by id
 * and builds the instance only when all are present. Otherwise it throws a NullPointerException
 * naming the first absent id. The resulting fields are final and non-null, so callers can use them
 * without checks.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;

import org.telegram.ui.Components.RLottieImageView;

public final class ItemReactionDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final RLottieImageView ivReaction;

  @NonNull
  public final TextView nameTv;

  private ItemReactionDetailBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarView avatarView, @NonNull RLottieImageView ivReaction,
      @NonNull TextView nameTv) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.ivReaction = ivReaction;
    this.nameTv = nameTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReactionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReactionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always given false, so the parent only supplies layout params and the add is
    // done by hand; passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_reaction_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReactionDetailBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      // Checked after avatarView, so if both are absent the error names avatarView and this lookup
      // never runs.
      id = R.id.ivReaction;
      RLottieImageView ivReaction = ViewBindings.findChildViewById(rootView, id);
      if (ivReaction == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; another root type throws
      // ClassCastException here after all lookups have passed.
      return new ItemReactionDetailBinding((LinearLayout) rootView, avatarView, ivReaction, nameTv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
