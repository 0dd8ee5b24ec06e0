/*
 * Binds frag_login_pwd_layout, a LinearLayout root with a CheckBox, a nested LinearLayout, a
 * TextView and two AppCompatEditTexts, to final fields. Both inflate overloads produce the view
 * tree and delegate to bind. bind searches for each child by id in a fixed order, stopping at the
 * first one absent. It treats the root itself as llyLoginPwd, so a successful bind yields an
 * object whose fields are all non-null.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;

public final class FragLoginPwdLayoutBinding implements ViewBinding {
  /**
   * Shared with llyLoginPwd: both fields refer to the root LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final LinearLayout chooseCodeTv;

  @NonNull
  public final TextView codeTv;

  /**
   * Set to the root view rather than found by id, so it cannot be reported as missing.
   */
  @NonNull
  public final LinearLayout llyLoginPwd;

  @NonNull
  public final AppCompatEditText nameEt;

  @NonNull
  public final AppCompatEditText pwdEt;

  private FragLoginPwdLayoutBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkBox,
      @NonNull LinearLayout chooseCodeTv, @NonNull TextView codeTv,
      @NonNull LinearLayout llyLoginPwd, @NonNull AppCompatEditText nameEt,
      @NonNull AppCompatEditText pwdEt) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.chooseCodeTv = chooseCodeTv;
    this.codeTv = codeTv;
    this.llyLoginPwd = llyLoginPwd;
    this.nameEt = nameEt;
    this.pwdEt = pwdEt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragLoginPwdLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the inflated root detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragLoginPwdLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes layout params during inflation; attaching is a separate
    // addView, which needs parent non-null.
    View root = inflater.inflate(R.layout.frag_login_pwd_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragLoginPwdLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Example: if checkBox is present but codeTv is absent, the break occurs with id equal to
    // R.id.codeTv, and nameEt and pwdEt are not looked up.
    missingId: {
      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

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

      // Runs between lookups without touching id, so a later miss still reports the correct id;
      // the cast fails here, before nameEt is searched, if the root is not a LinearLayout.
      LinearLayout llyLoginPwd = (LinearLayout) rootView;

      id = R.id.nameEt;
      AppCompatEditText nameEt = ViewBindings.findChildViewById(rootView, id);
      if (nameEt == null) {
        break missingId;
      }

      id = R.id.pwdEt;
      AppCompatEditText pwdEt = ViewBindings.findChildViewById(rootView, id);
      if (pwdEt == null) {
        break missingId;
      }

      return new FragLoginPwdLayoutBinding((LinearLayout) rootView, checkBox, chooseCodeTv, codeTv,
          llyLoginPwd, nameEt, pwdEt);
    }
    // getResourceName converts id to a package:type/entry string for the thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
