/*
 * Binds the emoji sticker chat item layout to typed fields, either by inflating that layout or by
 * looking up children of an existing root. Both inflate overloads end in bind, which resolves each
 * required child by ID and throws if any is absent. A binding is returned only when every field
 * holds a non-null view.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

import org.telegram.ui.Components.RLottieImageView;

public final class ChatItemEmojiStickerLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final FrameLayout flyClick;

  @NonNull
  public final RLottieImageView stickerView;

  private ChatItemEmojiStickerLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull FrameLayout flyClick,
      @NonNull RLottieImageView stickerView) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.flyClick = flyClick;
    this.stickerView = stickerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemEmojiStickerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemEmojiStickerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the parent only supplies layout parameters; addView does the
    // attaching, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.chat_item_emoji_sticker_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemEmojiStickerLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root itself serves as contentLayout; a root that is not a LinearLayout fails here with
      // ClassCastException rather than the missing-ID error.
      LinearLayout contentLayout = (LinearLayout) rootView;

      // id is set before each lookup so that a break leaves it holding the child that was not
      // found.
      id = R.id.flyClick;
      FrameLayout flyClick = ViewBindings.findChildViewById(rootView, id);
      if (flyClick == null) {
        break missingId;
      }

      id = R.id.stickerView;
      RLottieImageView stickerView = ViewBindings.findChildViewById(rootView, id);
      if (stickerView == null) {
        break missingId;
      }

      return new ChatItemEmojiStickerLayoutBinding((LinearLayout) rootView, contentLayout,
          flyClick, stickerView);
    }
    // Turns the numeric ID into its resource name, in package:type/entry form, so the message
    // names the missing view, for example stickerView when flyClick was found but stickerView was
    // not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
