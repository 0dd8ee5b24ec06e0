/*
 * Binds the chat message row layout, whose root is a ChatItemView, to typed fields. inflate builds
 * the tree, and bind checks fourteen child ids in turn, then stores the root itself as
 * viewGroupLayout. The first id not found stops the lookups and is named in a
 * NullPointerException, so a binding only exists when every view was present. Fields are final,
 * set once in the private constructor.
 */
package com.chat.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.R;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.ui.components.CheckBox;
import com.chat.base.views.ChatItemView;

public final class ChatItemBaseLayoutBinding implements ViewBinding {
  /**
   * The same object as viewGroupLayout; getRoot returns it.
   */
  @NonNull
  private final ChatItemView rootView;

  @NonNull
  public final ImageView avatarCoverView;

  @NonNull
  public final AvatarView avatarView;

  /**
   * This CheckBox is the app's own component class imported from the ui.components package, not
   * android.widget.CheckBox, so the layout must declare that class.
   */
  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final LinearLayout fullContentLayout;

  /**
   * The AppCompatTextView fields need AppCompat views in the layout, whereas receivedNameTv
   * accepts any TextView.
   */
  @NonNull
  public final AppCompatTextView messageCrystalGiftStatusTv;

  @NonNull
  public final AppCompatTextView messageEditedTv;

  @NonNull
  public final LinearLayout messageMetaLayout;

  @NonNull
  public final AppCompatImageView messagePinnedIv;

  @NonNull
  public final AppCompatTextView messageReceiptStatusTv;

  @NonNull
  public final AppCompatTextView messageTimeTv;

  @NonNull
  public final FrameLayout reactionsView;

  @NonNull
  public final TextView receivedNameTv;

  @NonNull
  public final FrameLayout viewContentLayout;

  /**
   * Not looked up by id; it is the root view cast to ChatItemView.
   */
  @NonNull
  public final ChatItemView viewGroupLayout;

  @NonNull
  public final LinearLayout wkBaseContentLayout;

  /**
   * Private, so instances only come from bind, after every lookup has succeeded.
   */
  private ChatItemBaseLayoutBinding(@NonNull ChatItemView rootView,
      @NonNull ImageView avatarCoverView, @NonNull AvatarView avatarView,
      @NonNull CheckBox checkBox, @NonNull LinearLayout fullContentLayout,
      @NonNull AppCompatTextView messageCrystalGiftStatusTv,
      @NonNull AppCompatTextView messageEditedTv, @NonNull LinearLayout messageMetaLayout,
      @NonNull AppCompatImageView messagePinnedIv,
      @NonNull AppCompatTextView messageReceiptStatusTv, @NonNull AppCompatTextView messageTimeTv,
      @NonNull FrameLayout reactionsView, @NonNull TextView receivedNameTv,
      @NonNull FrameLayout viewContentLayout, @NonNull ChatItemView viewGroupLayout,
      @NonNull LinearLayout wkBaseContentLayout) {
    this.rootView = rootView;
    this.avatarCoverView = avatarCoverView;
    this.avatarView = avatarView;
    this.checkBox = checkBox;
    this.fullContentLayout = fullContentLayout;
    this.messageCrystalGiftStatusTv = messageCrystalGiftStatusTv;
    this.messageEditedTv = messageEditedTv;
    this.messageMetaLayout = messageMetaLayout;
    this.messagePinnedIv = messagePinnedIv;
    this.messageReceiptStatusTv = messageReceiptStatusTv;
    this.messageTimeTv = messageTimeTv;
    this.reactionsView = reactionsView;
    this.receivedNameTv = receivedNameTv;
    this.viewContentLayout = viewContentLayout;
    this.viewGroupLayout = viewGroupLayout;
    this.wkBaseContentLayout = wkBaseContentLayout;
  }

  @Override
  @NonNull
  public ChatItemView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemBaseLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent; the row comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemBaseLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout params are resolved against it, but attaching
    // happens by hand; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.chat_item_base_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemBaseLayoutBinding bind(@NonNull View rootView) {
    // id is declared outside the labelled block so that the value of the failing lookup is still
    // available after the break.
    int id;
    missingId: {
      // Each step stores the id before looking it up, so on a break id names exactly the view that
      // was not found.
      id = R.id.avatarCoverView;
      ImageView avatarCoverView = ViewBindings.findChildViewById(rootView, id);
      if (avatarCoverView == null) {
        break missingId;
      }

      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.fullContentLayout;
      LinearLayout fullContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (fullContentLayout == null) {
        break missingId;
      }

      id = R.id.messageCrystalGiftStatusTv;
      AppCompatTextView messageCrystalGiftStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (messageCrystalGiftStatusTv == null) {
        break missingId;
      }

      id = R.id.messageEditedTv;
      AppCompatTextView messageEditedTv = ViewBindings.findChildViewById(rootView, id);
      if (messageEditedTv == null) {
        break missingId;
      }

      id = R.id.messageMetaLayout;
      LinearLayout messageMetaLayout = ViewBindings.findChildViewById(rootView, id);
      if (messageMetaLayout == null) {
        break missingId;
      }

      id = R.id.messagePinnedIv;
      AppCompatImageView messagePinnedIv = ViewBindings.findChildViewById(rootView, id);
      if (messagePinnedIv == null) {
        break missingId;
      }

      id = R.id.messageReceiptStatusTv;
      AppCompatTextView messageReceiptStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (messageReceiptStatusTv == null) {
        break missingId;
      }

      id = R.id.messageTimeTv;
      AppCompatTextView messageTimeTv = ViewBindings.findChildViewById(rootView, id);
      if (messageTimeTv == null) {
        break missingId;
      }

      id = R.id.reactionsView;
      FrameLayout reactionsView = ViewBindings.findChildViewById(rootView, id);
      if (reactionsView == null) {
        break missingId;
      }

      id = R.id.receivedNameTv;
      TextView receivedNameTv = ViewBindings.findChildViewById(rootView, id);
      if (receivedNameTv == null) {
        break missingId;
      }

      id = R.id.viewContentLayout;
      FrameLayout viewContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (viewContentLayout == null) {
        break missingId;
      }

      // findChildViewById searches only beneath the root, so the root is cast directly; this cast
      // throws ClassCastException if the root is not a ChatItemView.
      ChatItemView viewGroupLayout = (ChatItemView) rootView;

      id = R.id.wkBaseContentLayout;
      LinearLayout wkBaseContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (wkBaseContentLayout == null) {
        break missingId;
      }

      // viewGroupLayout and the first argument are the same object, so the two fields alias one
      // view.
      return new ChatItemBaseLayoutBinding((ChatItemView) rootView, avatarCoverView, avatarView,
          checkBox, fullContentLayout, messageCrystalGiftStatusTv, messageEditedTv,
          messageMetaLayout, messagePinnedIv, messageReceiptStatusTv, messageTimeTv,
          reactionsView, receivedNameTv, viewContentLayout, viewGroupLayout, wkBaseContentLayout);
    }
    // getResourceName gives the "package:type/name" form of the failing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
