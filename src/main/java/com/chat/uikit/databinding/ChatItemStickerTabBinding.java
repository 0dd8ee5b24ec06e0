/*
 * Exposes the views of the chat_item_sticker_tab layout: one RLottieImageView child and the
 * LinearLayout root, which appears both through getRoot and as tabTitle. Either inflate overload
 * reads the layout and delegates to bind. bind throws a NullPointerException naming stTabTitle's
 * id if that child is absent.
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

public final class ChatItemStickerTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RLottieImageView stTabTitle;

  @NonNull
  public final LinearLayout tabTitle;

  private ChatItemStickerTabBinding(@NonNull LinearLayout rootView,
      @NonNull RLottieImageView stTabTitle, @NonNull LinearLayout tabTitle) {
    this.rootView = rootView;
    this.stTabTitle = stTabTitle;
    this.tabTitle = tabTitle;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemStickerTabBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemStickerTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chat_item_sticker_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemStickerTabBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.stTabTitle;
      RLottieImageView stTabTitle = ViewBindings.findChildViewById(rootView, id);
      if (stTabTitle == null) {
        break missingId;
      }

      // The root is reused for tabTitle because findChildViewById looks only below it; a root that
      // is not a LinearLayout throws ClassCastException.
      LinearLayout tabTitle = (LinearLayout) rootView;

      return new ChatItemStickerTabBinding((LinearLayout) rootView, stTabTitle, tabTitle);
    }
    // Reached only when stTabTitle is missing, since that is the one break in the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
