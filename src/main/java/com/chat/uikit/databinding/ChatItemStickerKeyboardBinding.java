/*
 * Wraps the chat_item_sticker_keyboard layout, a LinearLayout holding one RLottieImageView, in a
 * binding object. inflate reads the layout, optionally adds it to a parent, and passes the root to
 * bind. bind requires the stItem child and exposes the root again as stickerItemView.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

import org.telegram.ui.Components.RLottieImageView;

public final class ChatItemStickerKeyboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RLottieImageView stItem;

  @NonNull
  public final LinearLayout stickerItemView;

  private ChatItemStickerKeyboardBinding(@NonNull LinearLayout rootView,
      @NonNull RLottieImageView stItem, @NonNull LinearLayout stickerItemView) {
    this.rootView = rootView;
    this.stItem = stItem;
    this.stickerItemView = stickerItemView;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemStickerKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemStickerKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root comes back unattached here; adding it to parent is done only by the branch below.
    View root = inflater.inflate(R.layout.chat_item_sticker_keyboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemStickerKeyboardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // stItem is the only child looked up, so it is the only id the error path can report.
      id = R.id.stItem;
      RLottieImageView stItem = ViewBindings.findChildViewById(rootView, id);
      if (stItem == null) {
        break missingId;
      }

      // Taken from the root rather than looked up, because child searches never return the
      // starting view.
      LinearLayout stickerItemView = (LinearLayout) rootView;

      return new ChatItemStickerKeyboardBinding((LinearLayout) rootView, stItem, stickerItemView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
