/*
 * Gives typed, final references to the root and five child views of the item_live_highlight
 * layout: one ImageView and four TextViews. inflate builds the tree from
 * R.layout.item_live_highlight and passes it to bind. bind finds each child by id in a fixed order
 * and throws on the first one absent; otherwise it builds the binding around the root cast to
 * LinearLayout.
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

public final class ItemLiveHighlightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView liveHighlightCover;

  @NonNull
  public final TextView liveHighlightHost;

  @NonNull
  public final TextView liveHighlightInitial;

  @NonNull
  public final TextView liveHighlightStatus;

  @NonNull
  public final TextView liveHighlightTitle;

  /**
   * Private; bind is the only caller, and it passes only non-null views.
   */
  private ItemLiveHighlightBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView liveHighlightCover, @NonNull TextView liveHighlightHost,
      @NonNull TextView liveHighlightInitial, @NonNull TextView liveHighlightStatus,
      @NonNull TextView liveHighlightTitle) {
    this.rootView = rootView;
    this.liveHighlightCover = liveHighlightCover;
    this.liveHighlightHost = liveHighlightHost;
    this.liveHighlightInitial = liveHighlightInitial;
    this.liveHighlightStatus = liveHighlightStatus;
    this.liveHighlightTitle = liveHighlightTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLiveHighlightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is told not to attach. A true attachToParent instead adds the root with addView,
   * so parent must be non-null in that case.
   */
  @NonNull
  public static ItemLiveHighlightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_live_highlight, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveHighlightBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is set before each lookup, a break leaves it holding the id of the first view, in
    // this order, that returned null.
    missingId: {
      id = R.id.liveHighlightCover;
      ImageView liveHighlightCover = ViewBindings.findChildViewById(rootView, id);
      if (liveHighlightCover == null) {
        break missingId;
      }

      id = R.id.liveHighlightHost;
      TextView liveHighlightHost = ViewBindings.findChildViewById(rootView, id);
      if (liveHighlightHost == null) {
        break missingId;
      }

      id = R.id.liveHighlightInitial;
      TextView liveHighlightInitial = ViewBindings.findChildViewById(rootView, id);
      if (liveHighlightInitial == null) {
        break missingId;
      }

      id = R.id.liveHighlightStatus;
      TextView liveHighlightStatus = ViewBindings.findChildViewById(rootView, id);
      if (liveHighlightStatus == null) {
        break missingId;
      }

      id = R.id.liveHighlightTitle;
      TextView liveHighlightTitle = ViewBindings.findChildViewById(rootView, id);
      if (liveHighlightTitle == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the cast needs a LinearLayout root.
      return new ItemLiveHighlightBinding((LinearLayout) rootView, liveHighlightCover,
          liveHighlightHost, liveHighlightInitial, liveHighlightStatus, liveHighlightTitle);
    }
    // Example: if liveHighlightCover and liveHighlightHost are found but liveHighlightInitial is
    // not, id is R.id.liveHighlightInitial and the message ends with that view's full resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
