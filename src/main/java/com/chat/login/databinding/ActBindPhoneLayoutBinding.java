/*
 * Binds the act_bind_phone_layout layout: a LinearLayout root whose eight children are exposed as
 * final fields. They are two edit texts, two MaterialButtons, two text views and two nested
 * LinearLayouts. inflate always goes through bind, which fetches the children by id in declaration
 * order. It constructs the binding only when every child is found, and otherwise throws naming the
 * first absent id. The instance holds only these references and has no state of its own.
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

public final class ActBindPhoneLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout. findChildViewById is generic, so a view of another class under this id
   * fails with ClassCastException at the assignment in bind.
   */
  @NonNull
  public final LinearLayout chooseCodeTv;

  @NonNull
  public final TextView codeTv;

  @NonNull
  public final TextView descTv;

  @NonNull
  public final MaterialButton getVCodeBtn;

  @NonNull
  public final LinearLayout llyLoginPhonePwd;

  @NonNull
  public final AppCompatEditText phoneEt;

  @NonNull
  public final MaterialButton sureBtn;

  @NonNull
  public final AppCompatEditText verfiEt;

  private ActBindPhoneLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout chooseCodeTv, @NonNull TextView codeTv, @NonNull TextView descTv,
      @NonNull MaterialButton getVCodeBtn, @NonNull LinearLayout llyLoginPhonePwd,
      @NonNull AppCompatEditText phoneEt, @NonNull MaterialButton sureBtn,
      @NonNull AppCompatEditText verfiEt) {
    this.rootView = rootView;
    this.chooseCodeTv = chooseCodeTv;
    this.codeTv = codeTv;
    this.descTv = descTv;
    this.getVCodeBtn = getVCodeBtn;
    this.llyLoginPhonePwd = llyLoginPhonePwd;
    this.phoneEt = phoneEt;
    this.sureBtn = sureBtn;
    this.verfiEt = verfiEt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActBindPhoneLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActBindPhoneLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null only when attachToParent is false, since addView is called on it.
    View root = inflater.inflate(R.layout.act_bind_phone_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActBindPhoneLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labeled block with id still set to that view, skipping
    // the constructor. For example, if phoneEt is absent the search stops there and verfiEt is
    // never looked up.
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

      id = R.id.descTv;
      TextView descTv = ViewBindings.findChildViewById(rootView, id);
      if (descTv == null) {
        break missingId;
      }

      id = R.id.getVCodeBtn;
      MaterialButton getVCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVCodeBtn == null) {
        break missingId;
      }

      id = R.id.llyLoginPhonePwd;
      LinearLayout llyLoginPhonePwd = ViewBindings.findChildViewById(rootView, id);
      if (llyLoginPhonePwd == null) {
        break missingId;
      }

      id = R.id.phoneEt;
      AppCompatEditText phoneEt = ViewBindings.findChildViewById(rootView, id);
      if (phoneEt == null) {
        break missingId;
      }

      id = R.id.sureBtn;
      MaterialButton sureBtn = ViewBindings.findChildViewById(rootView, id);
      if (sureBtn == null) {
        break missingId;
      }

      id = R.id.verfiEt;
      AppCompatEditText verfiEt = ViewBindings.findChildViewById(rootView, id);
      if (verfiEt == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null, which is what backs the @NonNull on
      // every field.
      return new ActBindPhoneLayoutBinding((LinearLayout) rootView, chooseCodeTv, codeTv, descTv,
          getVCodeBtn, llyLoginPhonePwd, phoneEt, sureBtn, verfiEt);
    }
    // The NullPointerException is raised even though nothing was dereferenced; the resource name
    // in its message identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
