/*
 * Turns the act_audio_waiting layout into typed, non-null fields by the same steps as
 * ActAudioCallingBinding: inflate hands the root to bind, which resolves twenty-one children by id
 * and throws naming the first one absent. Compared with the calling layout it has no llyCancel or
 * tvCancel but adds accept, hang-up, refuse and llyWaitingAction views, so code switching between
 * the two bindings must not assume the same field set. The root must be a FrameLayout and also
 * serves as fryFull.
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
 * Instances exist only after bind has found all twenty-one children, as the constructor is
 * private.
 */
public final class ActAudioWaitingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView avatarView;

  /**
   * The root itself, not a child found by id.
   */
  @NonNull
  public final FrameLayout fryFull;

  /**
   * ivBtnAccept and llyBtnAccept are separate views, both required; each is looked up under its
   * own id.
   */
  @NonNull
  public final ImageView ivBtnAccept;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final ImageView ivHangUp;

  @NonNull
  public final ImageView ivMicStatus;

  @NonNull
  public final ImageView ivScope;

  @NonNull
  public final ImageView ivSpeakerStatus;

  @NonNull
  public final LinearLayout llyActions;

  @NonNull
  public final LinearLayout llyBtnAccept;

  @NonNull
  public final LinearLayout llyHangUp;

  @NonNull
  public final LinearLayout llyMic;

  @NonNull
  public final LinearLayout llySpeaker;

  @NonNull
  public final LinearLayout llyWaitingAction;

  @NonNull
  public final TextView tvAccept;

  @NonNull
  public final TextView tvCallTime;

  @NonNull
  public final TextView tvHangUp;

  @NonNull
  public final TextView tvMicStatus;

  /**
   * tvRefuse has no matching image or container field here; it is the only refuse view bind
   * resolves.
   */
  @NonNull
  public final TextView tvRefuse;

  @NonNull
  public final TextView tvSpeakerStatus;

  @NonNull
  public final TextView tvTargetName;

  @NonNull
  public final TextView tvTargetStatus;

  /**
   * Takes twenty-three views in a fixed order that the call at the end of bind must match; several
   * neighbours share a type, so a swap would still compile.
   */
  private ActAudioWaitingBinding(@NonNull FrameLayout rootView, @NonNull ImageView avatarView,
      @NonNull FrameLayout fryFull, @NonNull ImageView ivBtnAccept, @NonNull ImageView ivBtnCancel,
      @NonNull ImageView ivHangUp, @NonNull ImageView ivMicStatus, @NonNull ImageView ivScope,
      @NonNull ImageView ivSpeakerStatus, @NonNull LinearLayout llyActions,
      @NonNull LinearLayout llyBtnAccept, @NonNull LinearLayout llyHangUp,
      @NonNull LinearLayout llyMic, @NonNull LinearLayout llySpeaker,
      @NonNull LinearLayout llyWaitingAction, @NonNull TextView tvAccept,
      @NonNull TextView tvCallTime, @NonNull TextView tvHangUp, @NonNull TextView tvMicStatus,
      @NonNull TextView tvRefuse, @NonNull TextView tvSpeakerStatus,
      @NonNull TextView tvTargetName, @NonNull TextView tvTargetStatus) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.fryFull = fryFull;
    this.ivBtnAccept = ivBtnAccept;
    this.ivBtnCancel = ivBtnCancel;
    this.ivHangUp = ivHangUp;
    this.ivMicStatus = ivMicStatus;
    this.ivScope = ivScope;
    this.ivSpeakerStatus = ivSpeakerStatus;
    this.llyActions = llyActions;
    this.llyBtnAccept = llyBtnAccept;
    this.llyHangUp = llyHangUp;
    this.llyMic = llyMic;
    this.llySpeaker = llySpeaker;
    this.llyWaitingAction = llyWaitingAction;
    this.tvAccept = tvAccept;
    this.tvCallTime = tvCallTime;
    this.tvHangUp = tvHangUp;
    this.tvMicStatus = tvMicStatus;
    this.tvRefuse = tvRefuse;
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
  public static ActAudioWaitingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so root layout parameters from XML that depend on a parent
    // aren't applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActAudioWaitingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so the inflater returns the layout's root; with true it would return
    // the parent and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.act_audio_waiting, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActAudioWaitingBinding bind(@NonNull View rootView) {
    // Tracks the id under test so the code after the block can name the failure.
    int id;
    // Lookups run in alphabetical order of field name and stop at the first null, so only one
    // missing id is ever reported even if several are absent.
    missingId: {
      id = R.id.avatarView;
      // Searches the root's descendants; a match of another view class throws ClassCastException
      // at this assignment, which the missing-id message doesn't cover.
      ImageView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      // Cast directly; a non-FrameLayout root fails here with ClassCastException, after avatarView
      // has already been checked.
      FrameLayout fryFull = (FrameLayout) rootView;

      id = R.id.ivBtnAccept;
      ImageView ivBtnAccept = ViewBindings.findChildViewById(rootView, id);
      if (ivBtnAccept == null) {
        break missingId;
      }

      id = R.id.ivBtnCancel;
      ImageView ivBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivBtnCancel == null) {
        break missingId;
      }

      id = R.id.ivHangUp;
      ImageView ivHangUp = ViewBindings.findChildViewById(rootView, id);
      if (ivHangUp == null) {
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

      id = R.id.llyBtnAccept;
      LinearLayout llyBtnAccept = ViewBindings.findChildViewById(rootView, id);
      if (llyBtnAccept == null) {
        break missingId;
      }

      id = R.id.llyHangUp;
      LinearLayout llyHangUp = ViewBindings.findChildViewById(rootView, id);
      if (llyHangUp == null) {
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

      // llyWaitingAction is looked up like the rest; being last among the containers, its absence
      // is reported only if every earlier view was found.
      id = R.id.llyWaitingAction;
      LinearLayout llyWaitingAction = ViewBindings.findChildViewById(rootView, id);
      if (llyWaitingAction == null) {
        break missingId;
      }

      id = R.id.tvAccept;
      TextView tvAccept = ViewBindings.findChildViewById(rootView, id);
      if (tvAccept == null) {
        break missingId;
      }

      id = R.id.tvCallTime;
      TextView tvCallTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCallTime == null) {
        break missingId;
      }

      id = R.id.tvHangUp;
      TextView tvHangUp = ViewBindings.findChildViewById(rootView, id);
      if (tvHangUp == null) {
        break missingId;
      }

      id = R.id.tvMicStatus;
      TextView tvMicStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMicStatus == null) {
        break missingId;
      }

      id = R.id.tvRefuse;
      TextView tvRefuse = ViewBindings.findChildViewById(rootView, id);
      if (tvRefuse == null) {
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

      // Argument order mirrors the constructor; rootView and fryFull both get the root.
      return new ActAudioWaitingBinding((FrameLayout) rootView, avatarView, fryFull, ivBtnAccept,
          ivBtnCancel, ivHangUp, ivMicStatus, ivScope, ivSpeakerStatus, llyActions, llyBtnAccept,
          llyHangUp, llyMic, llySpeaker, llyWaitingAction, tvAccept, tvCallTime, tvHangUp,
          tvMicStatus, tvRefuse, tvSpeakerStatus, tvTargetName, tvTargetStatus);
    }
    // Only a break reaches here; e.g. if tvRefuse is absent, id still holds R.id.tvRefuse and the
    // message names it in package:id/tvRefuse form.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is returned; the exception is the only outcome when a required view is
    // absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
