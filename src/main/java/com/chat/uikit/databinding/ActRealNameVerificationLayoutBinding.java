/*
 * Binds act_real_name_verification_layout: a form container, three inputs, three read-only text
 * views and a submit button. inflate builds the view tree and hands its root to bind. bind looks
 * up each of the eight ids in a fixed order and builds the instance only when all are present, so
 * every public field is non-null afterwards. Callers use the fields for individual views and
 * getRoot for the whole tree.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ActRealNameVerificationLayoutBinding implements ViewBinding {
  /**
   * Top-level LinearLayout, private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout below the root, distinct from rootView itself; bind finds it by id like the
   * leaf views.
   */
  @NonNull
  public final LinearLayout formLayout;

  @NonNull
  public final EditText idNumberEt;

  @NonNull
  public final TextView identityTv;

  @NonNull
  public final EditText phoneEt;

  @NonNull
  public final EditText realNameEt;

  @NonNull
  public final TextView reasonTv;

  @NonNull
  public final TextView statusTv;

  @NonNull
  public final Button submitBtn;

  /**
   * Private, so the only way to get an instance is through bind after all eight lookups have
   * succeeded.
   */
  private ActRealNameVerificationLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout formLayout, @NonNull EditText idNumberEt,
      @NonNull TextView identityTv, @NonNull EditText phoneEt, @NonNull EditText realNameEt,
      @NonNull TextView reasonTv, @NonNull TextView statusTv, @NonNull Button submitBtn) {
    this.rootView = rootView;
    this.formLayout = formLayout;
    this.idNumberEt = idNumberEt;
    this.identityTv = identityTv;
    this.phoneEt = phoneEt;
    this.realNameEt = realNameEt;
    this.reasonTv = reasonTv;
    this.statusTv = statusTv;
    this.submitBtn = submitBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActRealNameVerificationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached and with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActRealNameVerificationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; parent only lends layout params. The manual addView below requires
    // a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.act_real_name_verification_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActRealNameVerificationLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The first missing id ends the block, so a layout lacking both formLayout and submitBtn
    // reports formLayout, which is looked up first.
    missingId: {
      id = R.id.formLayout;
      LinearLayout formLayout = ViewBindings.findChildViewById(rootView, id);
      if (formLayout == null) {
        break missingId;
      }

      id = R.id.idNumberEt;
      EditText idNumberEt = ViewBindings.findChildViewById(rootView, id);
      if (idNumberEt == null) {
        break missingId;
      }

      id = R.id.identityTv;
      TextView identityTv = ViewBindings.findChildViewById(rootView, id);
      if (identityTv == null) {
        break missingId;
      }

      id = R.id.phoneEt;
      EditText phoneEt = ViewBindings.findChildViewById(rootView, id);
      if (phoneEt == null) {
        break missingId;
      }

      id = R.id.realNameEt;
      EditText realNameEt = ViewBindings.findChildViewById(rootView, id);
      if (realNameEt == null) {
        break missingId;
      }

      id = R.id.reasonTv;
      TextView reasonTv = ViewBindings.findChildViewById(rootView, id);
      if (reasonTv == null) {
        break missingId;
      }

      id = R.id.statusTv;
      TextView statusTv = ViewBindings.findChildViewById(rootView, id);
      if (statusTv == null) {
        break missingId;
      }

      id = R.id.submitBtn;
      Button submitBtn = ViewBindings.findChildViewById(rootView, id);
      if (submitBtn == null) {
        break missingId;
      }

      // Three EditText and three TextView arguments sit near one another, so a wrong order would
      // still compile. It must match the constructor exactly. The cast throws ClassCastException
      // if rootView is not a LinearLayout.
      return new ActRealNameVerificationLayoutBinding((LinearLayout) rootView, formLayout,
          idNumberEt, identityTv, phoneEt, realNameEt, reasonTv, statusTv, submitBtn);
    }
    // Reached only through break, with id holding the failed lookup; its resource name goes into
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
