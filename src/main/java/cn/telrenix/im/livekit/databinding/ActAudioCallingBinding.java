/*
 * Turns the act_audio_calling layout into typed, non-null fields. inflate builds the view tree and
 * passes its root to bind, which resolves fifteen children by id in alphabetical order and either
 * constructs the binding or throws naming the first id it could not find. The root itself must be
 * a FrameLayout and is exposed twice, as the root and as fryFull. All fields are final, so a
 * binding always describes the one tree it was built from.
 */
package cn.telrenix.im.livekit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.livekit.R;

/**
 * Only bind calls the private constructor, so every instance has passed the full id check.
 */
public final class ActAudioCallingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView avatarView;

  /**
   * bind assigns the root itself here rather than looking up a child.
   */
  @NonNull
  public final FrameLayout fryFull;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final ImageView ivMicStatus;

  @NonNull
  public final ImageView ivScope;

  @NonNull
  public final ImageView ivSpeakerStatus;

  @NonNull
  public final LinearLayout llyActions;

  @NonNull
  public final LinearLayout llyCancel;

  @NonNull
  public final LinearLayout llyMic;

  @NonNull
  public final LinearLayout llySpeaker;

  @NonNull
  public final TextView tvCallTime;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvMicStatus;

  @NonNull
  public final TextView tvSpeakerStatus;

  @NonNull
  public final TextView tvTargetName;

  @NonNull
  public final TextView tvTargetStatus;

  /**
   * Does no checks of its own; it relies on bind having resolved every argument, and the argument
   * order must match the call at the end of bind.
   */
  private ActAudioCallingBinding(@NonNull FrameLayout rootView, @NonNull ImageView avatarView,
      @NonNull FrameLayout fryFull, @NonNull ImageView ivBtnCancel, @NonNull ImageView ivMicStatus,
      @NonNull ImageView ivScope, @NonNull ImageView ivSpeakerStatus,
      @NonNull LinearLayout llyActions, @NonNull LinearLayout llyCancel,
      @NonNull LinearLayout llyMic, @NonNull LinearLayout llySpeaker, @NonNull TextView tvCallTime,
      @NonNull TextView tvCancel, @NonNull TextView tvMicStatus, @NonNull TextView tvSpeakerStatus,
      @NonNull TextView tvTargetName, @NonNull TextView tvTargetStatus) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.fryFull = fryFull;
    this.ivBtnCancel = ivBtnCancel;
    this.ivMicStatus = ivMicStatus;
    this.ivScope = ivScope;
    this.ivSpeakerStatus = ivSpeakerStatus;
    this.llyActions = llyActions;
    this.llyCancel = llyCancel;
    this.llyMic = llyMic;
    this.llySpeaker = llySpeaker;
    this.tvCallTime = tvCallTime;
    this.tvCancel = tvCancel;
    this.tvMicStatus = tvMicStatus;
    this.tvSpeakerStatus = tvSpeakerStatus;
    this.tvTargetName = tvTargetName;
    this.tvTargetStatus = tvTargetStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActAudioCallingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout parameters from XML aren't applied and the root is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActAudioCallingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because attaching there would return the parent
    // instead of the layout's root; attachment is done by hand below so bind still receives the
    // root.
    View root = inflater.inflate(R.layout.act_audio_calling, parent, false);
    // Needs a non-null parent when true; a null parent throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActAudioCallingBinding bind(@NonNull View rootView) {
    // Set before each lookup so the code after the labeled block knows which id failed.
    int id;
    // Any missing view breaks out of this block; only when all fifteen are found does the return
    // inside it run.
    missingId: {
      id = R.id.avatarView;
      // findChildViewById searches below the root, not the root itself; a view with the right id
      // but another class throws ClassCastException at this assignment instead of reaching the
      // missing-id path.
      ImageView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      // Cast, not looked up, so a root that isn't a FrameLayout throws ClassCastException here.
      FrameLayout fryFull = (FrameLayout) rootView;

      id = R.id.ivBtnCancel;
      ImageView ivBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivBtnCancel == null) {
        break missingId;
      }

      id = R.id.ivMicStatus;
      ImageView ivMicStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivMicStatus == null) {
        break missingId;
      }

      id = R.id.ivScope;
      ImageView ivScope = ViewBindings.findChildViewById(rootView, id);
      if (ivScope == null) {
        break missingId;
      }

      id = R.id.ivSpeakerStatus;
      ImageView ivSpeakerStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivSpeakerStatus == null) {
        break missingId;
      }

      id = R.id.llyActions;
      LinearLayout llyActions = ViewBindings.findChildViewById(rootView, id);
      if (llyActions == null) {
        break missingId;
      }

      id = R.id.llyCancel;
      LinearLayout llyCancel = ViewBindings.findChildViewById(rootView, id);
      if (llyCancel == null) {
        break missingId;
      }

      id = R.id.llyMic;
      LinearLayout llyMic = ViewBindings.findChildViewById(rootView, id);
      if (llyMic == null) {
        break missingId;
      }

      id = R.id.llySpeaker;
      LinearLayout llySpeaker = ViewBindings.findChildViewById(rootView, id);
      if (llySpeaker == null) {
        break missingId;
      }

      id = R.id.tvCallTime;
      TextView tvCallTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCallTime == null) {
        break missingId;
      }

      id = R.id.tvCancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tvMicStatus;
      TextView tvMicStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMicStatus == null) {
        break missingId;
      }

      id = R.id.tvSpeakerStatus;
      TextView tvSpeakerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeakerStatus == null) {
        break missingId;
      }

      id = R.id.tvTargetName;
      TextView tvTargetName = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetName == null) {
        break missingId;
      }

      id = R.id.tvTargetStatus;
      TextView tvTargetStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetStatus == null) {
        break missingId;
      }

      // rootView and fryFull receive the same object.
      return new ActAudioCallingBinding((FrameLayout) rootView, avatarView, fryFull, ivBtnCancel,
          ivMicStatus, ivScope, ivSpeakerStatus, llyActions, llyCancel, llyMic, llySpeaker,
          tvCallTime, tvCancel, tvMicStatus, tvSpeakerStatus, tvTargetName, tvTargetStatus);
    }
    // Reached only through a break; getResourceName gives the full name of the last id tried, such
    // as package:id/tvCancel when that lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning a partial binding, since every field is declared non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
