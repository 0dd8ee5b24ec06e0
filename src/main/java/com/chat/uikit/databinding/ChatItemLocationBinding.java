/*
 * Holds direct references to the views of the chat_item_location layout: two text views, a bubble
 * container and a cover image, plus the root itself as locationView. The inflate overloads read
 * the layout and pass its root to bind. bind looks up each child in a fixed order and throws on
 * the first one that is absent. The resulting object keeps the root and these views for its whole
 * life.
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

import com.chat.base.ui.components.FilterImageView;
import com.chat.base.views.BubbleLayout;
import com.chat.uikit.R;

public final class ChatItemLocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addressDetailTv;

  @NonNull
  public final TextView addressTv;

  @NonNull
  public final BubbleLayout bubbleLayout;

  @NonNull
  public final FilterImageView locationCoverIv;

  @NonNull
  public final LinearLayout locationView;

  private ChatItemLocationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView addressDetailTv, @NonNull TextView addressTv,
      @NonNull BubbleLayout bubbleLayout, @NonNull FilterImageView locationCoverIv,
      @NonNull LinearLayout locationView) {
    this.rootView = rootView;
    this.addressDetailTv = addressDetailTv;
    this.addressTv = addressTv;
    this.bubbleLayout = bubbleLayout;
    this.locationCoverIv = locationCoverIv;
    this.locationView = locationView;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the check below rather than to the inflater, so the root is added to
    // parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.chat_item_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemLocationBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump past the constructor call to the shared error
    // path, with id still set to the view that was not found.
    missingId: {
      id = R.id.addressDetailTv;
      TextView addressDetailTv = ViewBindings.findChildViewById(rootView, id);
      if (addressDetailTv == null) {
        break missingId;
      }

      id = R.id.addressTv;
      TextView addressTv = ViewBindings.findChildViewById(rootView, id);
      if (addressTv == null) {
        break missingId;
      }

      id = R.id.bubbleLayout;
      BubbleLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = R.id.locationCoverIv;
      FilterImageView locationCoverIv = ViewBindings.findChildViewById(rootView, id);
      if (locationCoverIv == null) {
        break missingId;
      }

      // Unlike the children, this is the root itself, since findChildViewById does not match the
      // view it starts from.
      LinearLayout locationView = (LinearLayout) rootView;

      return new ChatItemLocationBinding((LinearLayout) rootView, addressDetailTv, addressTv,
          bubbleLayout, locationCoverIv, locationView);
    }
    // getResourceName turns the numeric id into its readable package:type/name form for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
