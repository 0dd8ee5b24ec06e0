/*
 * Binds frag_login_phone_layout to typed fields: two AppCompatEditTexts, a MaterialButton, a
 * TextView, a nested LinearLayout and the LinearLayout root. inflate builds the tree from the
 * layout and passes it to bind. bind looks up the five children by id and reuses the root as
 * llyLoginPhone. The holder is returned only when every lookup succeeds; the first absent id ends
 * the search and is reported in a NullPointerException.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;
import com.google.android.material.button.MaterialButton;

public final class FragLoginPhoneLayoutBinding implements ViewBinding {
  /**
   * Same object as llyLoginPhone; both name the root LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chooseCodeTv;

  @NonNull
  public final TextView codeTv;

  @NonNull
  public final AppCompatEditText edtPhone;

  @NonNull
  public final AppCompatEditText edtVerifyCode;

  @NonNull
  public final MaterialButton getVerCodeBtn;

  /**
   * Not a looked-up child: bind assigns it the root itself, so it always equals getRoot().
   */
  @NonNull
  public final LinearLayout llyLoginPhone;

  private FragLoginPhoneLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout chooseCodeTv, @NonNull TextView codeTv,
      @NonNull AppCompatEditText edtPhone, @NonNull AppCompatEditText edtVerifyCode,
      @NonNull MaterialButton getVerCodeBtn, @NonNull LinearLayout llyLoginPhone) {
    this.rootView = rootView;
    this.chooseCodeTv = chooseCodeTv;
    this.codeTv = codeTv;
    this.edtPhone = edtPhone;
    this.edtVerifyCode = edtVerifyCode;
    this.getVerCodeBtn = getVerCodeBtn;
    this.llyLoginPhone = llyLoginPhone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragLoginPhoneLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the caller owns attaching getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragLoginPhoneLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach stays false so that addView below is the single attaching step; a null parent with
    // attachToParent true throws there.
    View root = inflater.inflate(R.layout.frag_login_phone_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragLoginPhoneLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Example: with edtPhone missing, the break happens after id was set to R.id.edtPhone, and
    // edtVerifyCode and getVerCodeBtn are never searched for.
    missingId: {
      id = R.id.chooseCodeTv;
      LinearLayout chooseCodeTv = ViewBindings.findChildViewById(rootView, id);
      if (chooseCodeTv == null) {
        break missingId;
      }

      id = R.id.codeTv;
      TextView codeTv = ViewBindings.findChildViewById(rootView, id);
      if (codeTv == null) {
        break missingId;
      }

      id = R.id.edtPhone;
      AppCompatEditText edtPhone = ViewBindings.findChildViewById(rootView, id);
      if (edtPhone == null) {
        break missingId;
      }

      id = R.id.edtVerifyCode;
      AppCompatEditText edtVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (edtVerifyCode == null) {
        break missingId;
      }

      id = R.id.getVerCodeBtn;
      MaterialButton getVerCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVerCodeBtn == null) {
        break missingId;
      }

      // No id lookup here because this view is the root. The cast throws ClassCastException if the
      // root is not a LinearLayout, and id keeps its last value because no search happens.
      LinearLayout llyLoginPhone = (LinearLayout) rootView;

      return new FragLoginPhoneLayoutBinding((LinearLayout) rootView, chooseCodeTv, codeTv,
          edtPhone, edtVerifyCode, getVerCodeBtn, llyLoginPhone);
    }
    // The message carries the full resource name of the missing id, not its raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
