/*
 * Binds act_web_login_layout, a LinearLayout root holding an image view, a nested LinearLayout and
 * three TextViews, to public final fields. inflate creates the view tree and hands it to bind.
 * bind resolves the five children by id in declaration order and constructs the holder only when
 * all are present. Otherwise it throws a NullPointerException that names the missing resource.
 */
package com.chat.login.databinding;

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

import com.chat.login.R;

public final class ActWebLoginLayoutBinding implements ViewBinding {
  /**
   * The root view as bound; getRoot returns it unchanged for use with setContentView or a parent
   * container.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView copyIv;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final LinearLayout scanLayout;

  @NonNull
  public final TextView urlTv;

  @NonNull
  public final TextView webLoginDescTv;

  private ActWebLoginLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView copyIv, @NonNull TextView nameTv,
      @NonNull LinearLayout scanLayout, @NonNull TextView urlTv,
      @NonNull TextView webLoginDescTv) {
    this.rootView = rootView;
    this.copyIv = copyIv;
    this.nameTv = nameTv;
    this.scanLayout = scanLayout;
    this.urlTv = urlTv;
    this.webLoginDescTv = webLoginDescTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActWebLoginLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attachment, so the root carries no parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActWebLoginLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while keeping attach false lets it generate layout params; attaching is
    // done by hand below. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.act_web_login_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActWebLoginLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Example: if urlTv and webLoginDescTv are both absent, id still holds R.id.urlTv when the
    // block is left, so only urlTv is reported.
    missingId: {
      id = R.id.copyIv;
      AppCompatImageView copyIv = ViewBindings.findChildViewById(rootView, id);
      if (copyIv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.scanLayout;
      LinearLayout scanLayout = ViewBindings.findChildViewById(rootView, id);
      if (scanLayout == null) {
        break missingId;
      }

      id = R.id.urlTv;
      TextView urlTv = ViewBindings.findChildViewById(rootView, id);
      if (urlTv == null) {
        break missingId;
      }

      id = R.id.webLoginDescTv;
      TextView webLoginDescTv = ViewBindings.findChildViewById(rootView, id);
      if (webLoginDescTv == null) {
        break missingId;
      }

      // A root that is not a LinearLayout makes this cast throw ClassCastException after all five
      // lookups succeed.
      return new ActWebLoginLayoutBinding((LinearLayout) rootView, copyIv, nameTv, scanLayout,
          urlTv, webLoginDescTv);
    }
    // Reached only through a break, so id is always the id of a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
