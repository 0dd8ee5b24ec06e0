/*
 * Holds the views of the act_viedeo_waiting layout in public final fields, so callers look each
 * view up only once. A caller either calls inflate, which builds the layout and hands its root to
 * bind, or calls bind directly on a root it already has. bind finds each required child by id in a
 * fixed order and throws on the first one that is absent, so a binding that is returned never
 * holds a null view. The root must be a FrameLayout, and that same object is stored both as
 * rootView and as fryFull.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.livekit.R;

import io.livekit.android.renderer.SurfaceViewRenderer;

/**
 * 视频聊天呼叫等待界面
 */
public final class ActViedeoWaitingBinding implements ViewBinding {
    /**
     * Returned by getRoot. It is always the exact view passed to bind, never a child found by id.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView avatarView;

    /**
     * bind does not look this up by id; it assigns the root view itself, so fryFull and getRoot()
     * are the same FrameLayout.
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
    public final LinearLayout llyBtnsContainer;

    @NonNull
    public final LinearLayout llyCamera;

    @NonNull
    public final LinearLayout llyMic;

    @NonNull
    public final LinearLayout llySpeaker;

    @NonNull
    public final LinearLayout llyUserContainer;

    /**
     * A LiveKit SurfaceViewRenderer found below the root. This class only stores it and does not
     * initialise it or attach anything to it.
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
     * Private, so every instance comes from bind, which has already checked that each argument is
     * non-null. The constructor only stores them.
     */
    private ActViedeoWaitingBinding(@NonNull FrameLayout rootView, @NonNull ImageView avatarView,
                                    @NonNull FrameLayout fryFull, @NonNull ImageView ivBtnAccept,
                                    @NonNull ImageView ivBtnCancel, @NonNull ImageView ivCameraStatus,
                                    @NonNull ImageView ivCoverStatus, @NonNull ImageView ivMicStatus,
                                    @NonNull ImageView ivScope, @NonNull ImageView ivSpeakerStatus,
                                    @NonNull LinearLayout llyActions, @NonNull LinearLayout llyBtnAccept,
                                    @NonNull LinearLayout llyBtnsContainer, @NonNull LinearLayout llyCamera,
                                    @NonNull LinearLayout llyMic, @NonNull LinearLayout llySpeaker,
                                    @NonNull LinearLayout llyUserContainer, @NonNull SurfaceViewRenderer mineRender,
                                    @NonNull SurfaceViewRenderer targetRender, @NonNull TextView tvCallTime,
                                    @NonNull TextView tvCameraStatus, @NonNull TextView tvMicStatus,
                                    @NonNull TextView tvSpeakerStatus, @NonNull TextView tvTargetName,
                                    @NonNull TextView tvTargetStatus) {
        this.rootView = rootView;
        this.avatarView = avatarView;
        this.fryFull = fryFull;
        this.ivBtnAccept = ivBtnAccept;
        this.ivBtnCancel = ivBtnCancel;
        this.ivCameraStatus = ivCameraStatus;
        this.ivCoverStatus = ivCoverStatus;
        this.ivMicStatus = ivMicStatus;
        this.ivScope = ivScope;
        this.ivSpeakerStatus = ivSpeakerStatus;
        this.llyActions = llyActions;
        this.llyBtnAccept = llyBtnAccept;
        this.llyBtnsContainer = llyBtnsContainer;
        this.llyCamera = llyCamera;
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

    /**
     * The binding itself is not a View, so this root is what gets placed on screen or added to a
     * container.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * The parent goes to the inflater with attach set to false, so the root gets layout params
     * suited to that parent but is not added to it. It is added afterwards only when
     * attachToParent is true, and in that case parent must be non-null.
     */
    @NonNull
    public static ActViedeoWaitingBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.act_viedeo_waiting, parent, false);
        // With attachToParent true and parent null, addView is called on null and throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a layout with a missing child still throws even though
        // its root may already be inside parent.
        return bind(root);
    }

    /**
     * Has no parent, so the root is inflated without parent layout params and is not attached
     * anywhere.
     */
    @NonNull
    public static ActViedeoWaitingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Builds a binding from an existing root, which must contain all 23 looked-up child ids
     * somewhere below it. The root must also be a FrameLayout, but that cast only runs once
     * avatarView has been found.
     */
    @NonNull
    public static ActViedeoWaitingBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress. When a lookup returns null, the nested ifs fall
        // through to the end of the labelled block with id still naming that view, and the error
        // message below reports it.
        int id;
        // No break ever targets this label; the block only scopes the lookups. Reaching its end
        // without returning always means exactly one view, the one in id, was not found.
        missingId:
        {
            // Lookups stop at the first miss, so when several views are absent only the first in
            // this order is reported. For example, if both tvCallTime and tvTargetName are
            // missing, the lookups for tvCallTime's successors never run and the error names
            // tvCallTime.
            id = R.id.avatarView;
            // findChildViewById searches below rootView and returns its result as the type of the
            // assigned variable. A view whose id matches but whose class differs throws
            // ClassCastException at this assignment instead of reaching the null check.
            ImageView avatarView = ViewBindings.findChildViewById(rootView, id);
            if (avatarView != null) {
                // The root itself fills fryFull without any id lookup. A root that is not a
                // FrameLayout throws ClassCastException here, but a missing avatarView is reported
                // before this cast is ever tried.
                FrameLayout fryFull = (FrameLayout) rootView;
                id = R.id.ivBtnAccept;
                ImageView ivBtnAccept = ViewBindings.findChildViewById(rootView, id);
                if (ivBtnAccept != null) {
                    id = R.id.ivBtnCancel;
                    ImageView ivBtnCancel = ViewBindings.findChildViewById(rootView, id);
                    if (ivBtnCancel != null) {
                        id = R.id.ivCameraStatus;
                        ImageView ivCameraStatus = ViewBindings.findChildViewById(rootView, id);
                        if (ivCameraStatus != null) {
                            id = R.id.ivCoverStatus;
                            ImageView ivCoverStatus = ViewBindings.findChildViewById(rootView, id);
                            if (ivCoverStatus != null) {
                                id = R.id.ivMicStatus;
                                ImageView ivMicStatus = ViewBindings.findChildViewById(rootView, id);
                                if (ivMicStatus != null) {
                                    id = R.id.ivScope;
                                    ImageView ivScope = ViewBindings.findChildViewById(rootView, id);
                                    if (ivScope != null) {
                                        id = R.id.ivSpeakerStatus;
                                        ImageView ivSpeakerStatus = ViewBindings.findChildViewById(rootView, id);
                                        if (ivSpeakerStatus != null) {
                                            id = R.id.llyActions;
                                            LinearLayout llyActions = ViewBindings.findChildViewById(rootView, id);
                                            if (llyActions != null) {
                                                id = R.id.llyBtnAccept;
                                                LinearLayout llyBtnAccept = ViewBindings.findChildViewById(rootView, id);
                                                if (llyBtnAccept != null) {
                                                    id = R.id.llyBtnsContainer;
                                                    LinearLayout llyBtnsContainer = ViewBindings.findChildViewById(rootView, id);
                                                    if (llyBtnsContainer != null) {
                                                        id = R.id.llyCamera;
                                                        LinearLayout llyCamera = ViewBindings.findChildViewById(rootView, id);
                                                        if (llyCamera != null) {
                                                            id = R.id.llyMic;
                                                            LinearLayout llyMic = ViewBindings.findChildViewById(rootView, id);
                                                            if (llyMic != null) {
                                                                id = R.id.llySpeaker;
                                                                LinearLayout llySpeaker = ViewBindings.findChildViewById(rootView, id);
                                                                if (llySpeaker != null) {
                                                                    id = R.id.llyUserContainer;
                                                                    LinearLayout llyUserContainer = ViewBindings.findChildViewById(rootView, id);
                                                                    if (llyUserContainer != null) {
                                                                        id = R.id.mineRender;
                                                                        // The two LiveKit renderers are required just like
                                                                        // the plain views, and a missing one ends the chain
                                                                        // in the same way.
                                                                        SurfaceViewRenderer mineRender = ViewBindings.findChildViewById(rootView, id);
                                                                        if (mineRender != null) {
                                                                            id = R.id.targetRender;
                                                                            SurfaceViewRenderer targetRender = ViewBindings.findChildViewById(rootView, id);
                                                                            if (targetRender != null) {
                                                                                id = R.id.tvCallTime;
                                                                                TextView tvCallTime = ViewBindings.findChildViewById(rootView, id);
                                                                                if (tvCallTime != null) {
                                                                                    id = R.id.tvCameraStatus;
                                                                                    TextView tvCameraStatus = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (tvCameraStatus != null) {
                                                                                        id = R.id.tvMicStatus;
                                                                                        TextView tvMicStatus = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (tvMicStatus != null) {
                                                                                            id = R.id.tvSpeakerStatus;
                                                                                            TextView tvSpeakerStatus = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (tvSpeakerStatus != null) {
                                                                                                id = R.id.tvTargetName;
                                                                                                TextView tvTargetName = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvTargetName != null) {
                                                                                                    id = R.id.tvTargetStatus;
                                                                                                    TextView tvTargetStatus = ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (tvTargetStatus != null) {
                                                                                                        // Reached only when all 23 lookups have succeeded.
                                                                                                        // rootView is cast again for the rootView field,
                                                                                                        // which makes it the same object as fryFull.
                                                                                                        return new ActViedeoWaitingBinding((FrameLayout) rootView, avatarView, fryFull
                                                                                                                , ivBtnAccept, ivBtnCancel, ivCameraStatus, ivCoverStatus, ivMicStatus, ivScope
                                                                                                                , ivSpeakerStatus, llyActions, llyBtnAccept, llyBtnsContainer, llyCamera, llyMic
                                                                                                                , llySpeaker, llyUserContainer, mineRender, targetRender, tvCallTime, tvCameraStatus
                                                                                                                , tvMicStatus, tvSpeakerStatus, tvTargetName, tvTargetStatus);
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id of the view that was not found into its full
        // resource name in package:id/entry form. For the tvCallTime case above, the message ends
        // in id/tvCallTime.
        String missingId = rootView.getResources().getResourceName(id);
        // Throws instead of returning null, so callers of bind and inflate never receive a binding
        // with an absent view.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
