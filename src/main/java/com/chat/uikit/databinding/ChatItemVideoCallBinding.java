/*
 * Binds the chat_item_video_call layout, which holds a bubble, a content text view, separate send
 * and receive icons, a content row and an included status layout. inflate reads the layout and
 * calls bind, which finds six children in order and stops at the first missing one with a
 * NullPointerException naming its id. The status layout is kept as a WkMsgStatusLayoutBinding
 * built from the found view, so callers reach its inner views through msgTimeView.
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

import com.chat.base.databinding.WkMsgStatusLayoutBinding;
import com.chat.base.views.BubbleLayout;
import com.chat.uikit.R;

public final class ChatItemVideoCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BubbleLayout bubbleLayout;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final ImageView iconReceive;

  @NonNull
  public final ImageView iconSend;

  @NonNull
  public final LinearLayout llyContent;

  /**
   * A nested binding, not a view; its root is the view found under R.id.msgTimeView.
   */
  @NonNull
  public final WkMsgStatusLayoutBinding msgTimeView;

  private ChatItemVideoCallBinding(@NonNull LinearLayout rootView,
      @NonNull BubbleLayout bubbleLayout, @NonNull TextView contentTv,
      @NonNull ImageView iconReceive, @NonNull ImageView iconSend,
      @NonNull LinearLayout llyContent, @NonNull WkMsgStatusLayoutBinding msgTimeView) {
    this.rootView = rootView;
    this.bubbleLayout = bubbleLayout;
    this.contentTv = contentTv;
    this.iconReceive = iconReceive;
    this.iconSend = iconSend;
    this.llyContent = llyContent;
    this.msgTimeView = msgTimeView;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with false resolves the root's layout params for that container but
    // leaves attaching to the branch below.
    View root = inflater.inflate(R.layout.chat_item_video_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemVideoCallBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first sets id, so whichever check breaks out leaves id naming that view.
    missingId: {
      id = R.id.bubbleLayout;
      BubbleLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = R.id.contentTv;
      TextView contentTv = ViewBindings.findChildViewById(rootView, id);
      if (contentTv == null) {
        break missingId;
      }

      id = R.id.iconReceive;
      ImageView iconReceive = ViewBindings.findChildViewById(rootView, id);
      if (iconReceive == null) {
        break missingId;
      }

      id = R.id.iconSend;
      ImageView iconSend = ViewBindings.findChildViewById(rootView, id);
      if (iconSend == null) {
        break missingId;
      }

      id = R.id.llyContent;
      LinearLayout llyContent = ViewBindings.findChildViewById(rootView, id);
      if (llyContent == null) {
        break missingId;
      }

      id = R.id.msgTimeView;
      // Kept as a plain View because its concrete type comes from the included layout and is
      // handled by the nested bind call.
      View msgTimeView = ViewBindings.findChildViewById(rootView, id);
      if (msgTimeView == null) {
        break missingId;
      }
      // Runs only once the included root was found, and wraps it in the nested binding stored in
      // msgTimeView.
      WkMsgStatusLayoutBinding binding_msgTimeView = WkMsgStatusLayoutBinding.bind(msgTimeView);

      return new ChatItemVideoCallBinding((LinearLayout) rootView, bubbleLayout, contentTv,
          iconReceive, iconSend, llyContent, binding_msgTimeView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
