/*
 * Binds the chat_item_p2p_video_call layout to typed fields: a bubble for the call, a text view
 * and an image view. The root is exposed both through getRoot and as contentLayout. inflate reads
 * the layout and defers to bind, which checks the three children in order and throws a
 * NullPointerException naming the first missing id.
 */
package com.chat.uikit.databinding;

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

import com.chat.base.views.BubbleLayout;
import com.chat.uikit.R;

public final class ChatItemP2pVideoCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BubbleLayout callView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final AppCompatImageView typeIv;

  private ChatItemP2pVideoCallBinding(@NonNull LinearLayout rootView, @NonNull BubbleLayout callView,
      @NonNull LinearLayout contentLayout, @NonNull TextView contentTv,
      @NonNull AppCompatImageView typeIv) {
    this.rootView = rootView;
    this.callView = callView;
    this.contentLayout = contentLayout;
    this.contentTv = contentTv;
    this.typeIv = typeIv;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemP2pVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither given container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemP2pVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chat_item_p2p_video_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemP2pVideoCallBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.callView;
      BubbleLayout callView = ViewBindings.findChildViewById(rootView, id);
      if (callView == null) {
        break missingId;
      }

      // The root is reused here because child lookups skip it; the cast requires the layout's root
      // to be a LinearLayout.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.contentTv;
      TextView contentTv = ViewBindings.findChildViewById(rootView, id);
      if (contentTv == null) {
        break missingId;
      }

      id = R.id.typeIv;
      AppCompatImageView typeIv = ViewBindings.findChildViewById(rootView, id);
      if (typeIv == null) {
        break missingId;
      }

      // Reached only after callView, contentTv and typeIv were all found, so every field passed is
      // non-null.
      return new ChatItemP2pVideoCallBinding((LinearLayout) rootView, callView, contentLayout,
          contentTv, typeIv);
    }
    // For example, a layout without typeIv leaves id at R.id.typeIv, so its resource name ends the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
