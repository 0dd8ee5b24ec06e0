/*
 * Holds typed references to every view of the act_live_video_calling layout so that calling code
 * reaches each one without repeated lookups. Callers get an instance from inflate, which inflates
 * the layout and hands its root to bind, or they call bind directly on a root that is already
 * inflated. bind looks up all twenty-seven child views by ID in a fixed order and builds the
 * object only when every one is found. The first missing ID stops the lookups and raises a
 * NullPointerException that names it. All fields are final and are set once by the private
 * constructor, so a binding never changes after creation.
 */
package cn.telrenix.im.livekit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
 * Implementing ViewBinding lets generic code reach the layout through getRoot without knowing this
 * class; the public fields give direct access to each child view.
 */
public final class ActLiveVideoCallingBinding implements ViewBinding {
  /**
   * The root is kept private and exposed only through getRoot, typed as FrameLayout because bind
   * casts the inflated root to that class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView avatarView;

  @NonNull
  public final AppCompatImageView blurLogo;

  @NonNull
  public final ImageView ivAudioBtnCancel;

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
  public final LinearLayout llyAudioCancel;

  @NonNull
  public final LinearLayout llyBtnsContainer;

  @NonNull
  public final LinearLayout llyCameraStatus;

  @NonNull
  public final LinearLayout llyFullTouch;

  @NonNull
  public final LinearLayout llyMic;

  @NonNull
  public final LinearLayout llySpeaker;

  @NonNull
  public final LinearLayout llyUserContainer;

  /**
   * The local preview and the remote video use different renderer classes, a TextureViewRenderer
   * here and a SurfaceViewRenderer in targetRender, so code that handles both must treat them as
   * separate types.
   */
  @NonNull
  public final TextureViewRenderer mineRender;

  @NonNull
  public final RelativeLayout rlyVideoBottom;

  @NonNull
  public final SurfaceViewRenderer targetRender;

  @NonNull
  public final TextView tvAudioCancel;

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
   * Only bind calls this constructor, and only after every lookup has returned a view, which is
   * why all parameters can be non-null; the argument order in bind must match this parameter list
   * exactly.
   */
  private ActLiveVideoCallingBinding(@NonNull FrameLayout rootView, @NonNull ImageView avatarView,
      @NonNull AppCompatImageView blurLogo, @NonNull ImageView ivAudioBtnCancel,
      @NonNull ImageView ivBtnCancel, @NonNull ImageView ivCameraStatus,
      @NonNull ImageView ivCoverStatus, @NonNull ImageView ivMicStatus,
      @NonNull ImageView ivScope, @NonNull ImageView ivSpeakerStatus,
      @NonNull LinearLayout llyActions, @NonNull LinearLayout llyAudioCancel,
      @NonNull LinearLayout llyBtnsContainer, @NonNull LinearLayout llyCameraStatus,
      @NonNull LinearLayout llyFullTouch, @NonNull LinearLayout llyMic,
      @NonNull LinearLayout llySpeaker, @NonNull LinearLayout llyUserContainer,
      @NonNull TextureViewRenderer mineRender, @NonNull RelativeLayout rlyVideoBottom,
      @NonNull SurfaceViewRenderer targetRender, @NonNull TextView tvAudioCancel,
      @NonNull TextView tvCallTime, @NonNull TextView tvCameraStatus, @NonNull TextView tvMicStatus,
      @NonNull TextView tvSpeakerStatus, @NonNull TextView tvTargetName,
      @NonNull TextView tvTargetStatus) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.blurLogo = blurLogo;
    this.ivAudioBtnCancel = ivAudioBtnCancel;
    this.ivBtnCancel = ivBtnCancel;
    this.ivCameraStatus = ivCameraStatus;
    this.ivCoverStatus = ivCoverStatus;
    this.ivMicStatus = ivMicStatus;
    this.ivScope = ivScope;
    this.ivSpeakerStatus = ivSpeakerStatus;
    this.llyActions = llyActions;
    this.llyAudioCancel = llyAudioCancel;
    this.llyBtnsContainer = llyBtnsContainer;
    this.llyCameraStatus = llyCameraStatus;
    this.llyFullTouch = llyFullTouch;
    this.llyMic = llyMic;
    this.llySpeaker = llySpeaker;
    this.llyUserContainer = llyUserContainer;
    this.mineRender = mineRender;
    this.rlyVideoBottom = rlyVideoBottom;
    this.targetRender = targetRender;
    this.tvAudioCancel = tvAudioCancel;
    this.tvCallTime = tvCallTime;
    this.tvCameraStatus = tvCameraStatus;
    this.tvMicStatus = tvMicStatus;
    this.tvSpeakerStatus = tvSpeakerStatus;
    this.tvTargetName = tvTargetName;
    this.tvTargetStatus = tvTargetStatus;
  }

  /**
   * The return type narrows ViewBinding's View to FrameLayout, so callers can use FrameLayout
   * methods on the root without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the root gets no layout params from a parent and the
   * layout_* attributes on the XML root element are not applied.
   */
  @NonNull
  public static ActLiveVideoCallingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActLiveVideoCallingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here and the root is added by hand below; passing parent still lets
    // the inflater build layout params for the root that fit that parent's type.
    View root = inflater.inflate(R.layout.act_live_video_calling, parent, false);
    // With attachToParent true and a null parent, the addView call throws NullPointerException
    // before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a layout missing a required view fails only after
    // the root has already been attached to parent.
    return bind(root);
  }

  /**
   * Never returns null: it either returns a complete binding or throws, and it can also bind a
   * root that someone else inflated, as long as that root is a FrameLayout holding all the IDs.
   */
  @NonNull
  public static ActLiveVideoCallingBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing is reported below.
    int id;
    // Each failed check breaks out of this labeled block and skips the return, leaving id set to
    // the view that failed; for example, if ivScope is absent, id holds R.id.ivScope, the views
    // after it are never looked up, and the error path reports that ID.
    missingId: {
      id = R.id.avatarView;
      // findChildViewById searches the descendants of rootView and returns a generic type, so the
      // assignment casts it; a view of another class under this ID throws ClassCastException here
      // instead of taking the missing-view path.
      ImageView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.blurLogo;
      AppCompatImageView blurLogo = ViewBindings.findChildViewById(rootView, id);
      if (blurLogo == null) {
        break missingId;
      }

      id = R.id.ivAudioBtnCancel;
      ImageView ivAudioBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivAudioBtnCancel == null) {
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

      id = R.id.llyAudioCancel;
      LinearLayout llyAudioCancel = ViewBindings.findChildViewById(rootView, id);
      if (llyAudioCancel == null) {
        break missingId;
      }

      id = R.id.llyBtnsContainer;
      LinearLayout llyBtnsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llyBtnsContainer == null) {
        break missingId;
      }

      id = R.id.llyCameraStatus;
      LinearLayout llyCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (llyCameraStatus == null) {
        break missingId;
      }

      id = R.id.llyFullTouch;
      LinearLayout llyFullTouch = ViewBindings.findChildViewById(rootView, id);
      if (llyFullTouch == null) {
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

      id = R.id.rlyVideoBottom;
      RelativeLayout rlyVideoBottom = ViewBindings.findChildViewById(rootView, id);
      if (rlyVideoBottom == null) {
        break missingId;
      }

      id = R.id.targetRender;
      SurfaceViewRenderer targetRender = ViewBindings.findChildViewById(rootView, id);
      if (targetRender == null) {
        break missingId;
      }

      id = R.id.tvAudioCancel;
      TextView tvAudioCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioCancel == null) {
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

      // This cast throws ClassCastException if the layout's root element is not a FrameLayout,
      // even when every child was found.
      return new ActLiveVideoCallingBinding((FrameLayout) rootView, avatarView, blurLogo,
          ivAudioBtnCancel, ivBtnCancel, ivCameraStatus, ivCoverStatus, ivMicStatus, ivScope,
          ivSpeakerStatus, llyActions, llyAudioCancel, llyBtnsContainer, llyCameraStatus,
          llyFullTouch, llyMic, llySpeaker, llyUserContainer, mineRender, rlyVideoBottom,
          targetRender, tvAudioCancel, tvCallTime, tvCameraStatus, tvMicStatus, tvSpeakerStatus,
          tvTargetName, tvTargetStatus);
    }
    // The error path is reached only through a break, so id always holds the failing lookup;
    // getResourceName turns that integer into the readable package:type/entry form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so callers never have to
    // null-check the result of bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
