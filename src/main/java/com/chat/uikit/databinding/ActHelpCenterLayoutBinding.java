/*
 * Binds act_help_center_layout. inflate builds the tree, and bind resolves eight plain child views
 * plus an included title bar into one holder; all of them are required. The lookups run in a fixed
 * order inside a labeled block. The first miss jumps out with its id, which becomes a resource
 * name in the thrown message. The title bar is not stored as a View. It is passed through
 * WkTitleBarLayoutBinding.bind, so callers reach its children through topLayout.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.databinding.WkTitleBarLayoutBinding;
import com.chat.uikit.R;

public final class ActHelpCenterLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout conversationContainer;

  @NonNull
  public final ScrollView helpScrollView;

  @NonNull
  public final EditText questionEt;

  @NonNull
  public final Button sendBtn;

  @NonNull
  public final LinearLayout suggestionContainer;

  @NonNull
  public final TextView suggestionTitleTv;

  @NonNull
  public final Button supportBtn;

  @NonNull
  public final TextView supportHintTv;

  /**
   * Nested binding for the included title bar. bind builds it from the view found under
   * R.id.topLayout.
   */
  @NonNull
  public final WkTitleBarLayoutBinding topLayout;

  private ActHelpCenterLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout conversationContainer, @NonNull ScrollView helpScrollView,
      @NonNull EditText questionEt, @NonNull Button sendBtn,
      @NonNull LinearLayout suggestionContainer, @NonNull TextView suggestionTitleTv,
      @NonNull Button supportBtn, @NonNull TextView supportHintTv,
      @NonNull WkTitleBarLayoutBinding topLayout) {
    this.rootView = rootView;
    this.conversationContainer = conversationContainer;
    this.helpScrollView = helpScrollView;
    this.questionEt = questionEt;
    this.sendBtn = sendBtn;
    this.suggestionContainer = suggestionContainer;
    this.suggestionTitleTv = suggestionTitleTv;
    this.supportBtn = supportBtn;
    this.supportHintTv = supportHintTv;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActHelpCenterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActHelpCenterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and is added by hand only when attachToParent is true. In that
    // case a non-null parent is a precondition.
    View root = inflater.inflate(R.layout.act_help_center_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActHelpCenterLayoutBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.conversationContainer;
      LinearLayout conversationContainer = ViewBindings.findChildViewById(rootView, id);
      if (conversationContainer == null) {
        break missingId;
      }

      id = R.id.helpScrollView;
      ScrollView helpScrollView = ViewBindings.findChildViewById(rootView, id);
      if (helpScrollView == null) {
        break missingId;
      }

      id = R.id.questionEt;
      EditText questionEt = ViewBindings.findChildViewById(rootView, id);
      if (questionEt == null) {
        break missingId;
      }

      id = R.id.sendBtn;
      Button sendBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendBtn == null) {
        break missingId;
      }

      id = R.id.suggestionContainer;
      LinearLayout suggestionContainer = ViewBindings.findChildViewById(rootView, id);
      if (suggestionContainer == null) {
        break missingId;
      }

      id = R.id.suggestionTitleTv;
      TextView suggestionTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (suggestionTitleTv == null) {
        break missingId;
      }

      id = R.id.supportBtn;
      Button supportBtn = ViewBindings.findChildViewById(rootView, id);
      if (supportBtn == null) {
        break missingId;
      }

      id = R.id.supportHintTv;
      TextView supportHintTv = ViewBindings.findChildViewById(rootView, id);
      if (supportHintTv == null) {
        break missingId;
      }

      id = R.id.topLayout;
      // Looked up as a plain View because only its presence is checked here. Its inner views are
      // resolved by the nested bind call below.
      View topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }
      // Runs only after topLayout was found, so the nested bind never receives null. Any exception
      // it throws propagates from this call and does not go through the missingId path.
      WkTitleBarLayoutBinding binding_topLayout = WkTitleBarLayoutBinding.bind(topLayout);

      // Every local passed here is non-null, because each lookup above either succeeded or broke
      // out. The cast requires the inflated root to be a LinearLayout.
      return new ActHelpCenterLayoutBinding((LinearLayout) rootView, conversationContainer,
          helpScrollView, questionEt, sendBtn, suggestionContainer, suggestionTitleTv, supportBtn,
          supportHintTv, binding_topLayout);
    }
    // Example: if questionEt is the first missing view, id still equals R.id.questionEt here,
    // because the assignments for later views never ran.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
