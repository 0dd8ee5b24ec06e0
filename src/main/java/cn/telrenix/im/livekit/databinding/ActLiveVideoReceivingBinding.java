/*
 * Binds the views of the act_live_video_receiving layout to typed final fields, so callers reach
 * each view without repeated lookups. Callers either go through an inflate method, which hands the
 * new root to bind, or pass an already inflated root straight to bind. bind looks up every
 * required child by id and stops at the first one that is absent, throwing with that id's resource
 * name. Otherwise it passes all the views to the private constructor. The object keeps no state
 * beyond these references, and getRoot returns the FrameLayout that is also exposed as fryFull.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.livekit.R;

import io.livekit.android.renderer.SurfaceViewRenderer;
import io.livekit.android.renderer.TextureViewRenderer;

/**
 * 呼叫触发
 */
public final class ActLiveVideoReceivingBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the given view to FrameLayout after the first two
   * lookups, so a root of another type makes bind fail there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView avatarView;

  @NonNull
  public final AppCompatImageView blurLogo;

  /**
   * The same object as rootView: bind assigns the root itself rather than searching for a child,
   * so any change made through one reference is seen through the other.
   */
  @NonNull
  public final FrameLayout fryFull;

  @NonNull
  public final ImageView ivBtnAccept;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final ImageView ivCameraStatus;

  @NonNull
  public final ImageView ivCoverStatus;

  @NonNull
  public final ImageView ivHangUp;

  @NonNull
  public final ImageView ivMicStatus;

  @NonNull
  public final ImageView ivScope;

  @NonNull
  public final ImageView ivSpeakerStatus;

  @NonNull
  public final LinearLayout llyAcceptBottom;

  @NonNull
  public final LinearLayout llyActions;

  @NonNull
  public final LinearLayout llyBtnAccept;

  @NonNull
  public final LinearLayout llyBtnsContainer;

  @NonNull
  public final LinearLayout llyCamera;

  @NonNull
  public final LinearLayout llyFullTouch;

  @NonNull
  public final LinearLayout llyHangUp;

  @NonNull
  public final LinearLayout llyMic;

  @NonNull
  public final LinearLayout llySpeaker;

  @NonNull
  public final LinearLayout llyUserContainer;

  /**
   * A TextureView-based renderer, which draws within the normal view hierarchy and can therefore
   * be layered, moved and scaled like any other view.
   */
  @NonNull
  public final TextureViewRenderer mineRender;

  /**
   * A SurfaceView-based renderer, whose surface is composed in its own layer rather than drawn
   * together with the sibling views.
   */
  @NonNull
  public final SurfaceViewRenderer targetRender;

  @NonNull
  public final TextView tvCallTime;

  @NonNull
  public final TextView tvCameraStatus;

  @NonNull
  public final TextView tvHangUp;

  @NonNull
  public final TextView tvMicStatus;

  @NonNull
  public final TextView tvSpeakerStatus;

  @NonNull
  public final TextView tvTargetName;

  @NonNull
  public final TextView tvTargetStatus;

  /**
   * Private, so instances come only from bind, which has checked every argument for null first;
   * every field therefore holds a non-null view for the object's lifetime.
   */
  private ActLiveVideoReceivingBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView avatarView, @NonNull AppCompatImageView blurLogo,
      @NonNull FrameLayout fryFull, @NonNull ImageView ivBtnAccept, @NonNull ImageView ivBtnCancel,
      @NonNull ImageView ivCameraStatus, @NonNull ImageView ivCoverStatus,
      @NonNull ImageView ivHangUp, @NonNull ImageView ivMicStatus, @NonNull ImageView ivScope,
      @NonNull ImageView ivSpeakerStatus, @NonNull LinearLayout llyAcceptBottom,
      @NonNull LinearLayout llyActions, @NonNull LinearLayout llyBtnAccept,
      @NonNull LinearLayout llyBtnsContainer, @NonNull LinearLayout llyCamera,
      @NonNull LinearLayout llyFullTouch, @NonNull LinearLayout llyHangUp,
      @NonNull LinearLayout llyMic, @NonNull LinearLayout llySpeaker,
      @NonNull LinearLayout llyUserContainer, @NonNull TextureViewRenderer mineRender,
      @NonNull SurfaceViewRenderer targetRender, @NonNull TextView tvCallTime,
      @NonNull TextView tvCameraStatus, @NonNull TextView tvHangUp, @NonNull TextView tvMicStatus,
      @NonNull TextView tvSpeakerStatus, @NonNull TextView tvTargetName,
      @NonNull TextView tvTargetStatus) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.blurLogo = blurLogo;
    this.fryFull = fryFull;
    this.ivBtnAccept = ivBtnAccept;
    this.ivBtnCancel = ivBtnCancel;
    this.ivCameraStatus = ivCameraStatus;
    this.ivCoverStatus = ivCoverStatus;
    this.ivHangUp = ivHangUp;
    this.ivMicStatus = ivMicStatus;
    this.ivScope = ivScope;
    this.ivSpeakerStatus = ivSpeakerStatus;
    this.llyAcceptBottom = llyAcceptBottom;
    this.llyActions = llyActions;
    this.llyBtnAccept = llyBtnAccept;
    this.llyBtnsContainer = llyBtnsContainer;
    this.llyCamera = llyCamera;
    this.llyFullTouch = llyFullTouch;
    this.llyHangUp = llyHangUp;
    this.llyMic = llyMic;
    this.llySpeaker = llySpeaker;
    this.llyUserContainer = llyUserContainer;
    this.mineRender = mineRender;
    this.targetRender = targetRender;
    this.tvCallTime = tvCallTime;
    this.tvCameraStatus = tvCameraStatus;
    this.tvHangUp = tvHangUp;
    this.tvMicStatus = tvMicStatus;
    this.tvSpeakerStatus = tvSpeakerStatus;
    this.tvTargetName = tvTargetName;
    this.tvTargetStatus = tvTargetStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the view bind received, which is the same object as fryFull.
    return rootView;
  }

  @NonNull
  public static ActLiveVideoReceivingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have nothing to resolve against, and the
    // caller must attach the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActLiveVideoReceivingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching. The parent is used only to build the
    // root's LayoutParams from its XML attributes, and the inflater returns the root rather than
    // the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.act_live_video_receiving, parent, false);
    // A true flag requires a non-null parent, because parent is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActLiveVideoReceivingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // Each failed lookup breaks out to the throw after this block, while a full set of views
    // returns from inside it, so the code after the block runs only on failure. Lookups run in a
    // fixed order, so when several views are absent only the first is reported.
    missingId: {
      id = R.id.avatarView;
      // findChildViewById searches the root's descendants and yields null when no view has the id.
      // The generic result is cast to the declared local type, so a view of an unrelated class
      // with this id fails with ClassCastException instead.
      ImageView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.blurLogo;
      AppCompatImageView blurLogo = ViewBindings.findChildViewById(rootView, id);
      if (blurLogo == null) {
        break missingId;
      }

      // The root fills fryFull directly. It is not searched for by id, so this step can never
      // break out of the block.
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

      id = R.id.llyAcceptBottom;
      LinearLayout llyAcceptBottom = ViewBindings.findChildViewById(rootView, id);
      if (llyAcceptBottom == null) {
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

      id = R.id.llyBtnsContainer;
      LinearLayout llyBtnsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llyBtnsContainer == null) {
        break missingId;
      }

      id = R.id.llyCamera;
      LinearLayout llyCamera = ViewBindings.findChildViewById(rootView, id);
      if (llyCamera == null) {
        break missingId;
      }

      id = R.id.llyFullTouch;
      LinearLayout llyFullTouch = ViewBindings.findChildViewById(rootView, id);
      if (llyFullTouch == null) {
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

      id = R.id.llyUserContainer;
      LinearLayout llyUserContainer = ViewBindings.findChildViewById(rootView, id);
      if (llyUserContainer == null) {
        break missingId;
      }

      id = R.id.mineRender;
      TextureViewRenderer mineRender = ViewBindings.findChildViewById(rootView, id);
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

      // Reached only when all 29 lookups have succeeded. The root is passed twice, once as
      // rootView and once as fryFull, giving the 31 constructor arguments.
      return new ActLiveVideoReceivingBinding((FrameLayout) rootView, avatarView, blurLogo,
          fryFull, ivBtnAccept, ivBtnCancel, ivCameraStatus, ivCoverStatus, ivHangUp, ivMicStatus,
          ivScope, ivSpeakerStatus, llyAcceptBottom, llyActions, llyBtnAccept, llyBtnsContainer,
          llyCamera, llyFullTouch, llyHangUp, llyMic, llySpeaker, llyUserContainer, mineRender,
          targetRender, tvCallTime, tvCameraStatus, tvHangUp, tvMicStatus, tvSpeakerStatus,
          tvTargetName, tvTargetStatus);
    }
    // id still holds the lookup that failed. getResourceName turns it into package:type/entry
    // form, so a missing tvCallTime is reported as something like "<package>:id/tvCallTime"
    // instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown, so a layout lacking a required view surfaces immediately
    // at bind time rather than later at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
