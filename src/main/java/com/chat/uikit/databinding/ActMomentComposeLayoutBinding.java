/*
 * Turns the act_moment_compose_layout resource into one object holding final references to its ten
 * widgets under a LinearLayout root. The inflate overloads inflate the resource and pass the root
 * to bind, and bind can also wrap a tree inflated elsewhere. bind looks up each ID in turn and
 * constructs the object only when all are found; the first absent ID stops the lookups and is
 * reported by name in a NullPointerException.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ActMomentComposeLayoutBinding implements ViewBinding {
  /**
   * Root view as handed to bind, narrowed to LinearLayout by the cast there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton allowRb;

  @NonNull
  public final TextView audienceTv;

  @NonNull
  public final EditText contentEt;

  @NonNull
  public final TextView countTv;

  @NonNull
  public final RadioButton denyRb;

  @NonNull
  public final RadioButton friendsRb;

  @NonNull
  public final LinearLayout mediaContainer;

  @NonNull
  public final TextView mediaTipTv;

  @NonNull
  public final RadioButton privateRb;

  /**
   * Holds the RadioGroup found by its own ID; the four RadioButton fields are looked up separately
   * by ID, not taken from this group's children.
   */
  @NonNull
  public final RadioGroup visibilityGroup;

  /**
   * Reached only from bind once every lookup has succeeded, so none of the stored references is
   * null.
   */
  private ActMomentComposeLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton allowRb, @NonNull TextView audienceTv, @NonNull EditText contentEt,
      @NonNull TextView countTv, @NonNull RadioButton denyRb, @NonNull RadioButton friendsRb,
      @NonNull LinearLayout mediaContainer, @NonNull TextView mediaTipTv,
      @NonNull RadioButton privateRb, @NonNull RadioGroup visibilityGroup) {
    this.rootView = rootView;
    this.allowRb = allowRb;
    this.audienceTv = audienceTv;
    this.contentEt = contentEt;
    this.countTv = countTv;
    this.denyRb = denyRb;
    this.friendsRb = friendsRb;
    this.mediaContainer = mediaContainer;
    this.mediaTipTv = mediaTipTv;
    this.privateRb = privateRb;
    this.visibilityGroup = visibilityGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActMomentComposeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMomentComposeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attachToParent is true, so the inflater returns the
    // layout's root rather than the parent; the manual addView then does the attaching.
    View root = inflater.inflate(R.layout.act_moment_compose_layout, parent, false);
    // A true flag with a null parent fails at addView, so callers that attach must supply a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActMomentComposeLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its resource ID.
    int id;
    missingId: {
      // Lookups run in this order, so if allowRb and visibilityGroup were both missing, the
      // message would name allowRb because it is checked first.
      id = R.id.allowRb;
      RadioButton allowRb = ViewBindings.findChildViewById(rootView, id);
      if (allowRb == null) {
        break missingId;
      }

      id = R.id.audienceTv;
      TextView audienceTv = ViewBindings.findChildViewById(rootView, id);
      if (audienceTv == null) {
        break missingId;
      }

      id = R.id.contentEt;
      EditText contentEt = ViewBindings.findChildViewById(rootView, id);
      if (contentEt == null) {
        break missingId;
      }

      id = R.id.countTv;
      TextView countTv = ViewBindings.findChildViewById(rootView, id);
      if (countTv == null) {
        break missingId;
      }

      id = R.id.denyRb;
      RadioButton denyRb = ViewBindings.findChildViewById(rootView, id);
      if (denyRb == null) {
        break missingId;
      }

      id = R.id.friendsRb;
      RadioButton friendsRb = ViewBindings.findChildViewById(rootView, id);
      if (friendsRb == null) {
        break missingId;
      }

      id = R.id.mediaContainer;
      LinearLayout mediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (mediaContainer == null) {
        break missingId;
      }

      id = R.id.mediaTipTv;
      TextView mediaTipTv = ViewBindings.findChildViewById(rootView, id);
      if (mediaTipTv == null) {
        break missingId;
      }

      id = R.id.privateRb;
      RadioButton privateRb = ViewBindings.findChildViewById(rootView, id);
      if (privateRb == null) {
        break missingId;
      }

      id = R.id.visibilityGroup;
      RadioGroup visibilityGroup = ViewBindings.findChildViewById(rootView, id);
      if (visibilityGroup == null) {
        break missingId;
      }

      // The root passed in must be a LinearLayout; otherwise this cast throws even though every
      // child ID was found.
      return new ActMomentComposeLayoutBinding((LinearLayout) rootView, allowRb, audienceTv,
          contentEt, countTv, denyRb, friendsRb, mediaContainer, mediaTipTv, privateRb,
          visibilityGroup);
    }
    // Only a break reaches this point, leaving id set to the lookup that returned null;
    // getResourceName gives its readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
