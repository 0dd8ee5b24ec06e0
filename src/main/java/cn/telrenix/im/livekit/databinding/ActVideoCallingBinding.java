/*
 * Binds the views of the act_video_calling layout to typed final fields. Either inflate method
 * inflates the layout, optionally attaches it, and then delegates to bind. bind resolves each
 * required child by id, throws on the first one it cannot find and otherwise builds the object
 * through the private constructor. Only view references are kept, and getRoot yields the
 * FrameLayout root, which is also the fryFull field.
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

import io.livekit.android.renderer.SurfaceViewRenderer;

/**
 * 呼叫中
 */
public final class ActVideoCallingBinding implements ViewBinding {
  /**
   * bind casts the supplied root to FrameLayout once the avatarView lookup has passed, so a root
   * of another class fails with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView avatarView;

  /**
   * Holds the root itself, identical to rootView, rather than a separately located child.
   */
  @NonNull
  public final FrameLayout fryFull;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final ImageView ivCameraStatus;

  @NonNull
  public final ImageView ivCoverStatus;

  @NonNull
  public final ImageView ivMicStatus;

  @NonNull
  public final ImageView ivScope;

  @NonNull
  public final ImageView ivSpeakerStatus;

  @NonNull
  public final LinearLayout llyActions;

  @NonNull
  public final LinearLayout llyBtnsContainer;

  @NonNull
  public final LinearLayout llyMic;

  @NonNull
  public final LinearLayout llySpeaker;

  @NonNull
  public final LinearLayout llyUserContainer;

  /**
   * Declared here as a SurfaceViewRenderer, so the layout's mineRender must be that class or a
   * subclass for the implicit cast in bind to succeed.
   */
  @NonNull
  public final SurfaceViewRenderer mineRender;

  @NonNull
  public final SurfaceViewRenderer targetRender;

  @NonNull
  public final TextView tvCallTime;

  @NonNull
  public final TextView tvCameraStatus;

  @NonNull
  public final TextView tvMicStatus;

  @NonNull
  public final TextView tvSpeakerStatus;

  @NonNull
  public final TextView tvTargetName;

  @NonNull
  public final TextView tvTargetStatus;

  /**
   * Reachable only through bind, after every view has been checked for null, so all fields are
   * guaranteed non-null.
   */
  private ActVideoCallingBinding(@NonNull FrameLayout rootView, @NonNull ImageView avatarView,
      @NonNull FrameLayout fryFull, @NonNull ImageView ivBtnCancel,
      @NonNull ImageView ivCameraStatus, @NonNull ImageView ivCoverStatus,
      @NonNull ImageView ivMicStatus, @NonNull ImageView ivScope,
      @NonNull ImageView ivSpeakerStatus, @NonNull LinearLayout llyActions,
      @NonNull LinearLayout llyBtnsContainer, @NonNull LinearLayout llyMic,
      @NonNull LinearLayout llySpeaker, @NonNull LinearLayout llyUserContainer,
      @NonNull SurfaceViewRenderer mineRender, @NonNull SurfaceViewRenderer targetRender,
      @NonNull TextView tvCallTime, @NonNull TextView tvCameraStatus,
      @NonNull TextView tvMicStatus, @NonNull TextView tvSpeakerStatus,
      @NonNull TextView tvTargetName, @NonNull TextView tvTargetStatus) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.fryFull = fryFull;
    this.ivBtnCancel = ivBtnCancel;
    this.ivCameraStatus = ivCameraStatus;
    this.ivCoverStatus = ivCoverStatus;
    this.ivMicStatus = ivMicStatus;
    this.ivScope = ivScope;
    this.ivSpeakerStatus = ivSpeakerStatus;
    this.llyActions = llyActions;
    this.llyBtnsContainer = llyBtnsContainer;
    this.llyMic = llyMic;
    this.llySpeaker = llySpeaker;
    this.llyUserContainer = llyUserContainer;
    this.mineRender = mineRender;
    this.targetRender = targetRender;
    this.tvCallTime = tvCallTime;
    this.tvCameraStatus = tvCameraStatus;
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
  public static ActVideoCallingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so root LayoutParams are not generated from the XML, and attaching the
    // root is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActVideoCallingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflater returns the root itself. The parent, if given,
    // only supplies LayoutParams, and attaching happens explicitly below.
    View root = inflater.inflate(R.layout.act_video_calling, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActVideoCallingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // Any missing view breaks to the throw below with id set to that view's id. Success returns
    // from inside the block, so the statements after it run only on failure, and only the first
    // missing view in lookup order is reported.
    missingId: {
      id = R.id.avatarView;
      // Returns null when no descendant of the root has this id; a view with the id but an
      // incompatible class fails the implicit cast to the local's type.
      ImageView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      // The root stands in for fryFull without any lookup, so it cannot trigger the break.
      FrameLayout fryFull = (FrameLayout) rootView;

      id = R.id.ivBtnCancel;
      ImageView ivBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivBtnCancel == null) {
        break missingId;
      }

      id = R.id.ivCameraStatus;
      ImageView ivCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivCameraStatus == null) {
        break missingId;
      }

      id = R.id.ivCoverStatus;
      ImageView ivCoverStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivCoverStatus == null) {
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

      id = R.id.llyBtnsContainer;
      LinearLayout llyBtnsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llyBtnsContainer == null) {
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

      id = R.id.llyUserContainer;
      LinearLayout llyUserContainer = ViewBindings.findChildViewById(rootView, id);
      if (llyUserContainer == null) {
        break missingId;
      }

      id = R.id.mineRender;
      SurfaceViewRenderer mineRender = ViewBindings.findChildViewById(rootView, id);
      if (mineRender == null) {
        break missingId;
      }

      id = R.id.targetRender;
      SurfaceViewRenderer targetRender = ViewBindings.findChildViewById(rootView, id);
      if (targetRender == null) {
        break missingId;
      }

      id = R.id.tvCallTime;
      TextView tvCallTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCallTime == null) {
        break missingId;
      }

      id = R.id.tvCameraStatus;
      TextView tvCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraStatus == null) {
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

      // Runs only after all 20 lookups found their views. rootView is passed both as the root and
      // as fryFull, giving 22 arguments.
      return new ActVideoCallingBinding((FrameLayout) rootView, avatarView, fryFull, ivBtnCancel,
          ivCameraStatus, ivCoverStatus, ivMicStatus, ivScope, ivSpeakerStatus, llyActions,
          llyBtnsContainer, llyMic, llySpeaker, llyUserContainer, mineRender, targetRender,
          tvCallTime, tvCameraStatus, tvMicStatus, tvSpeakerStatus, tvTargetName, tvTargetStatus);
    }
    // id holds the lookup that failed; getResourceName renders it as package:type/entry, for
    // example "<package>:id/ivScope".
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here makes a layout without a required view surface at bind time rather than at
    // first use of the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
