/*
 * Binds act_language_layout, which holds four option rows: auto, English, simplified Chinese and
 * traditional Chinese. Each row is a LinearLayout paired with an AppCompatImageView. inflate
 * builds the tree and hands it to bind. bind looks up all eight children in a fixed order and
 * throws on the first one missing. The holder keeps each row and its image as separate fields, so
 * callers can reach either one directly.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ActLanguageLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Paired by name with autoLayout. Each is looked up separately by its own id, so neither is
   * found through the other.
   */
  @NonNull
  public final AppCompatImageView autoIv;

  @NonNull
  public final LinearLayout autoLayout;

  @NonNull
  public final AppCompatImageView englishIv;

  @NonNull
  public final LinearLayout englishLayout;

  @NonNull
  public final AppCompatImageView simplifiedChineseIv;

  @NonNull
  public final LinearLayout simplifiedChineseLayout;

  @NonNull
  public final AppCompatImageView traditionalChineseIv;

  @NonNull
  public final LinearLayout traditionalChineseLayout;

  private ActLanguageLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView autoIv, @NonNull LinearLayout autoLayout,
      @NonNull AppCompatImageView englishIv, @NonNull LinearLayout englishLayout,
      @NonNull AppCompatImageView simplifiedChineseIv,
      @NonNull LinearLayout simplifiedChineseLayout,
      @NonNull AppCompatImageView traditionalChineseIv,
      @NonNull LinearLayout traditionalChineseLayout) {
    this.rootView = rootView;
    this.autoIv = autoIv;
    this.autoLayout = autoLayout;
    this.englishIv = englishIv;
    this.englishLayout = englishLayout;
    this.simplifiedChineseIv = simplifiedChineseIv;
    this.simplifiedChineseLayout = simplifiedChineseLayout;
    this.traditionalChineseIv = traditionalChineseIv;
    this.traditionalChineseLayout = traditionalChineseLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActLanguageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActLanguageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created detached and added only through the addView below. With attachToParent
    // true, parent must therefore be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.act_language_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActLanguageLayoutBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    // For each option the image view is checked before its row. So an absent autoIv is the one
    // reported, even when autoLayout is also missing.
    missingId: {
      id = R.id.autoIv;
      AppCompatImageView autoIv = ViewBindings.findChildViewById(rootView, id);
      if (autoIv == null) {
        break missingId;
      }

      id = R.id.autoLayout;
      LinearLayout autoLayout = ViewBindings.findChildViewById(rootView, id);
      if (autoLayout == null) {
        break missingId;
      }

      id = R.id.englishIv;
      AppCompatImageView englishIv = ViewBindings.findChildViewById(rootView, id);
      if (englishIv == null) {
        break missingId;
      }

      id = R.id.englishLayout;
      LinearLayout englishLayout = ViewBindings.findChildViewById(rootView, id);
      if (englishLayout == null) {
        break missingId;
      }

      id = R.id.simplifiedChineseIv;
      AppCompatImageView simplifiedChineseIv = ViewBindings.findChildViewById(rootView, id);
      if (simplifiedChineseIv == null) {
        break missingId;
      }

      id = R.id.simplifiedChineseLayout;
      LinearLayout simplifiedChineseLayout = ViewBindings.findChildViewById(rootView, id);
      if (simplifiedChineseLayout == null) {
        break missingId;
      }

      id = R.id.traditionalChineseIv;
      AppCompatImageView traditionalChineseIv = ViewBindings.findChildViewById(rootView, id);
      if (traditionalChineseIv == null) {
        break missingId;
      }

      id = R.id.traditionalChineseLayout;
      LinearLayout traditionalChineseLayout = ViewBindings.findChildViewById(rootView, id);
      if (traditionalChineseLayout == null) {
        break missingId;
      }

      // All eight lookups succeeded, so every field of the holder is non-null. The root cast
      // requires a LinearLayout root.
      return new ActLanguageLayoutBinding((LinearLayout) rootView, autoIv, autoLayout, englishIv,
          englishLayout, simplifiedChineseIv, simplifiedChineseLayout, traditionalChineseIv,
          traditionalChineseLayout);
    }
    // Example: if only traditionalChineseLayout is absent, seven lookups pass and id holds
    // R.id.traditionalChineseLayout. Its resource name ends the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
