/*
 * Binds the act_login_layout layout, whose root is a NestedScrollView, to thirty typed fields
 * covering tabs, text inputs, buttons, check boxes, containers and labels. inflate builds the view
 * tree and forwards the root to bind, and bind can also be used on a root inflated elsewhere. bind
 * resolves twenty-nine children by id in the order listed, takes mainView from the root itself,
 * and constructs the binding only when every lookup succeeds. The first absent id ends the lookup
 * and is reported in a NullPointerException, so a partial binding never exists.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import org.telegram.ui.Components.RLottieImageView;

public final class ActLoginLayoutBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView because the layout root is one. bind casts the root to this type
   * twice, and any other root type throws ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Differs from checkbox below only by letter case. This one is android.widget.CheckBox under
   * R.id.checkBox, while checkbox is the app's own CheckBox type under R.id.checkbox, so they are
   * separate views and easy to confuse when editing.
   */
  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final com.chat.base.ui.components.CheckBox checkbox;

  /**
   * Typed as LinearLayout, not TextView, so only container methods are available on it.
   */
  @NonNull
  public final LinearLayout chooseCodeTv;

  @NonNull
  public final TextView codeLoginTv;

  @NonNull
  public final TextView codeTv;

  @NonNull
  public final TextView faceLoginBtn;

  @NonNull
  public final TextView forgetPwdTv;

  @NonNull
  public final MaterialButton getVCodeBtn;

  /**
   * Typed as RLottieImageView, so the element with this id must be that class or a subclass, or
   * the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final RLottieImageView ivLogo;

  @NonNull
  public final LinearLayout llyContent;

  @NonNull
  public final LinearLayout llyLoginPhonePwd;

  @NonNull
  public final LinearLayout llyLoginUserNamePwd;

  @NonNull
  public final MaterialButton loginBtn;

  @NonNull
  public final TextView loginSubtitleTv;

  @NonNull
  public final TextView loginTitleTv;

  /**
   * Not looked up by id: bind assigns the root itself, so this field and getRoot() return the same
   * NestedScrollView.
   */
  @NonNull
  public final NestedScrollView mainView;

  @NonNull
  public final TextView myTv;

  @NonNull
  public final FrameLayout otherView;

  @NonNull
  public final LinearLayout phoneCodeFields;

  @NonNull
  public final AppCompatEditText phoneEt;

  @NonNull
  public final LinearLayout phonePasswordFields;

  @NonNull
  public final TextView privacyPolicyTv;

  @NonNull
  public final AppCompatEditText pwdEt;

  @NonNull
  public final TextView registerTv;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView userAgreementTv;

  @NonNull
  public final CheckBox userNamePwdCheckBox;

  @NonNull
  public final AppCompatEditText userPwdEt;

  @NonNull
  public final AppCompatEditText usernameEt;

  @NonNull
  public final AppCompatEditText verfiEt;

  /**
   * Private and reached only from bind, after all twenty-nine lookups have succeeded. The thirty
   * view arguments are positional, and many share a type: ten TextViews, six LinearLayouts and
   * five AppCompatEditTexts. A reordered argument of the same type therefore compiles but binds
   * the wrong view.
   */
  private ActLoginLayoutBinding(@NonNull NestedScrollView rootView, @NonNull CheckBox checkBox,
      @NonNull com.chat.base.ui.components.CheckBox checkbox, @NonNull LinearLayout chooseCodeTv,
      @NonNull TextView codeLoginTv, @NonNull TextView codeTv, @NonNull TextView faceLoginBtn,
      @NonNull TextView forgetPwdTv, @NonNull MaterialButton getVCodeBtn,
      @NonNull RLottieImageView ivLogo, @NonNull LinearLayout llyContent,
      @NonNull LinearLayout llyLoginPhonePwd, @NonNull LinearLayout llyLoginUserNamePwd,
      @NonNull MaterialButton loginBtn, @NonNull TextView loginSubtitleTv,
      @NonNull TextView loginTitleTv, @NonNull NestedScrollView mainView, @NonNull TextView myTv,
      @NonNull FrameLayout otherView, @NonNull LinearLayout phoneCodeFields,
      @NonNull AppCompatEditText phoneEt, @NonNull LinearLayout phonePasswordFields,
      @NonNull TextView privacyPolicyTv, @NonNull AppCompatEditText pwdEt,
      @NonNull TextView registerTv, @NonNull TabLayout tabLayout,
      @NonNull TextView userAgreementTv, @NonNull CheckBox userNamePwdCheckBox,
      @NonNull AppCompatEditText userPwdEt, @NonNull AppCompatEditText usernameEt,
      @NonNull AppCompatEditText verfiEt) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.checkbox = checkbox;
    this.chooseCodeTv = chooseCodeTv;
    this.codeLoginTv = codeLoginTv;
    this.codeTv = codeTv;
    this.faceLoginBtn = faceLoginBtn;
    this.forgetPwdTv = forgetPwdTv;
    this.getVCodeBtn = getVCodeBtn;
    this.ivLogo = ivLogo;
    this.llyContent = llyContent;
    this.llyLoginPhonePwd = llyLoginPhonePwd;
    this.llyLoginUserNamePwd = llyLoginUserNamePwd;
    this.loginBtn = loginBtn;
    this.loginSubtitleTv = loginSubtitleTv;
    this.loginTitleTv = loginTitleTv;
    this.mainView = mainView;
    this.myTv = myTv;
    this.otherView = otherView;
    this.phoneCodeFields = phoneCodeFields;
    this.phoneEt = phoneEt;
    this.phonePasswordFields = phonePasswordFields;
    this.privacyPolicyTv = privacyPolicyTv;
    this.pwdEt = pwdEt;
    this.registerTv = registerTv;
    this.tabLayout = tabLayout;
    this.userAgreementTv = userAgreementTv;
    this.userNamePwdCheckBox = userNamePwdCheckBox;
    this.userPwdEt = userPwdEt;
    this.usernameEt = usernameEt;
    this.verfiEt = verfiEt;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActLoginLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActLoginLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to derive layout params here. Adding is done by addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.act_login_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActLoginLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before every lookup, so after a break it names the first view not found.
    // For example, if everything through loginTitleTv resolves but myTv is absent, the exception
    // names myTv and the remaining lookups are skipped.
    missingId: {
      id = R.id.checkBox;
      // findChildViewById returns the declared type through a generic. A view of an incompatible
      // class under this id fails with ClassCastException at the assignment instead of taking the
      // null branch.
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.checkbox;
      // The fully qualified type keeps this app CheckBox apart from the imported
      // android.widget.CheckBox; both lookups must succeed for bind to return.
      com.chat.base.ui.components.CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.chooseCodeTv;
      LinearLayout chooseCodeTv = ViewBindings.findChildViewById(rootView, id);
      if (chooseCodeTv == null) {
        break missingId;
      }

      id = R.id.codeLoginTv;
      TextView codeLoginTv = ViewBindings.findChildViewById(rootView, id);
      if (codeLoginTv == null) {
        break missingId;
      }

      id = R.id.codeTv;
      TextView codeTv = ViewBindings.findChildViewById(rootView, id);
      if (codeTv == null) {
        break missingId;
      }

      id = R.id.faceLoginBtn;
      TextView faceLoginBtn = ViewBindings.findChildViewById(rootView, id);
      if (faceLoginBtn == null) {
        break missingId;
      }

      id = R.id.forgetPwdTv;
      TextView forgetPwdTv = ViewBindings.findChildViewById(rootView, id);
      if (forgetPwdTv == null) {
        break missingId;
      }

      id = R.id.getVCodeBtn;
      MaterialButton getVCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVCodeBtn == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      RLottieImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.llyContent;
      LinearLayout llyContent = ViewBindings.findChildViewById(rootView, id);
      if (llyContent == null) {
        break missingId;
      }

      id = R.id.llyLoginPhonePwd;
      LinearLayout llyLoginPhonePwd = ViewBindings.findChildViewById(rootView, id);
      if (llyLoginPhonePwd == null) {
        break missingId;
      }

      id = R.id.llyLoginUserNamePwd;
      LinearLayout llyLoginUserNamePwd = ViewBindings.findChildViewById(rootView, id);
      if (llyLoginUserNamePwd == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      MaterialButton loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.loginSubtitleTv;
      TextView loginSubtitleTv = ViewBindings.findChildViewById(rootView, id);
      if (loginSubtitleTv == null) {
        break missingId;
      }

      id = R.id.loginTitleTv;
      TextView loginTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (loginTitleTv == null) {
        break missingId;
      }

      // Reuses the root instead of searching for it, so no id is set and this step cannot break
      // out. The cast throws ClassCastException if the root is not a NestedScrollView.
      NestedScrollView mainView = (NestedScrollView) rootView;

      id = R.id.myTv;
      TextView myTv = ViewBindings.findChildViewById(rootView, id);
      if (myTv == null) {
        break missingId;
      }

      id = R.id.otherView;
      FrameLayout otherView = ViewBindings.findChildViewById(rootView, id);
      if (otherView == null) {
        break missingId;
      }

      id = R.id.phoneCodeFields;
      LinearLayout phoneCodeFields = ViewBindings.findChildViewById(rootView, id);
      if (phoneCodeFields == null) {
        break missingId;
      }

      id = R.id.phoneEt;
      AppCompatEditText phoneEt = ViewBindings.findChildViewById(rootView, id);
      if (phoneEt == null) {
        break missingId;
      }

      id = R.id.phonePasswordFields;
      LinearLayout phonePasswordFields = ViewBindings.findChildViewById(rootView, id);
      if (phonePasswordFields == null) {
        break missingId;
      }

      id = R.id.privacyPolicyTv;
      TextView privacyPolicyTv = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyTv == null) {
        break missingId;
      }

      id = R.id.pwdEt;
      AppCompatEditText pwdEt = ViewBindings.findChildViewById(rootView, id);
      if (pwdEt == null) {
        break missingId;
      }

      id = R.id.registerTv;
      TextView registerTv = ViewBindings.findChildViewById(rootView, id);
      if (registerTv == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.userAgreementTv;
      TextView userAgreementTv = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementTv == null) {
        break missingId;
      }

      id = R.id.userNamePwdCheckBox;
      CheckBox userNamePwdCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (userNamePwdCheckBox == null) {
        break missingId;
      }

      id = R.id.userPwdEt;
      AppCompatEditText userPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (userPwdEt == null) {
        break missingId;
      }

      id = R.id.usernameEt;
      AppCompatEditText usernameEt = ViewBindings.findChildViewById(rootView, id);
      if (usernameEt == null) {
        break missingId;
      }

      id = R.id.verfiEt;
      AppCompatEditText verfiEt = ViewBindings.findChildViewById(rootView, id);
      if (verfiEt == null) {
        break missingId;
      }

      // rootView and mainView are the same object here. The argument order must follow the
      // constructor's parameter list exactly, because same-typed views are not told apart by the
      // compiler.
      return new ActLoginLayoutBinding((NestedScrollView) rootView, checkBox, checkbox,
          chooseCodeTv, codeLoginTv, codeTv, faceLoginBtn, forgetPwdTv, getVCodeBtn, ivLogo,
          llyContent, llyLoginPhonePwd, llyLoginUserNamePwd, loginBtn, loginSubtitleTv, loginTitleTv,
          mainView, myTv, otherView, phoneCodeFields, phoneEt, phonePasswordFields, privacyPolicyTv,
          pwdEt, registerTv, tabLayout, userAgreementTv, userNamePwdCheckBox, userPwdEt, usernameEt,
          verfiEt);
    }
    // Reached only via break. getResourceName converts the id left by the last assignment, for
    // example R.id.myTv, into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
