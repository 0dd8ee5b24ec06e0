/*
 * Wraps a reaction title row: an RLottieImageView and a number TextView inside a LinearLayout
 * root. Inflating always goes through bind, which finds both children by id and throws naming the
 * first one it does not find.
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

import com.chat.uikit.R;

import org.telegram.ui.Components.RLottieImageView;

public final class ViewReactionTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RLottieImageView ivReaction;

  @NonNull
  public final TextView tvNum;

  private ViewReactionTitleBinding(@NonNull LinearLayout rootView,
      @NonNull RLottieImageView ivReaction, @NonNull TextView tvNum) {
    this.rootView = rootView;
    this.ivReaction = ivReaction;
    this.tvNum = tvNum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewReactionTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewReactionTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here so the returned view is this layout's root; attachToParent true then
    // adds it to parent, which must not be null.
    View root = inflater.inflate(R.layout.view_reaction_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewReactionTitleBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is ivReaction then tvNum; id always holds the id of the lookup in progress, so
    // on a break it identifies the missing view.
    missingId: {
      id = R.id.ivReaction;
      RLottieImageView ivReaction = ViewBindings.findChildViewById(rootView, id);
      if (ivReaction == null) {
        break missingId;
      }

      id = R.id.tvNum;
      TextView tvNum = ViewBindings.findChildViewById(rootView, id);
      if (tvNum == null) {
        break missingId;
      }

      // Casting the root happens last; a non-LinearLayout root throws ClassCastException.
      return new ViewReactionTitleBinding((LinearLayout) rootView, ivReaction, tvNum);
    }
    // Converts the missing id into its resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
