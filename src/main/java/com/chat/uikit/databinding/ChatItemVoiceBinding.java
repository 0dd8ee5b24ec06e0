/*
 * Wraps the voice-message chat item layout in typed fields, so callers reach the play button,
 * bubble, duration text, waveform and transcript views without looking each one up again. Both
 * inflate overloads end in bind, which finds every child by resource id and then either builds the
 * binding or throws naming the id it could not find. The root LinearLayout is also stored as
 * contentLayout, so those two fields point at the same view.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.views.BubbleLayout;
import com.chat.uikit.R;
import com.chat.uikit.view.CircleProgress;
import com.chat.uikit.view.WaveformView;

/**
 * Holds references only; it keeps no state beyond the views found once in bind.
 */
public final class ChatItemVoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final CircleProgress playBtn;

  @NonNull
  public final BubbleLayout voiceLayout;

  @NonNull
  public final TextView voiceTimeTv;

  @NonNull
  public final View voiceTranscriptDivider;

  @NonNull
  public final TextView voiceTranscriptIcon;

  @NonNull
  public final TextView voiceTranscriptText;

  @NonNull
  public final WaveformView voiceWaveform;

  private ChatItemVoiceBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull CircleProgress playBtn,
      @NonNull BubbleLayout voiceLayout, @NonNull TextView voiceTimeTv,
      @NonNull View voiceTranscriptDivider, @NonNull TextView voiceTranscriptIcon,
      @NonNull TextView voiceTranscriptText, @NonNull WaveformView voiceWaveform) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.playBtn = playBtn;
    this.voiceLayout = voiceLayout;
    this.voiceTimeTv = voiceTimeTv;
    this.voiceTranscriptDivider = voiceTranscriptDivider;
    this.voiceTranscriptIcon = voiceTranscriptIcon;
    this.voiceTranscriptText = voiceTranscriptText;
    this.voiceWaveform = voiceWaveform;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_* attributes have no parent to build layout params
    // from, so the root gets none until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached and then added by hand, so parent still supplies
    // layout params; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.chat_item_voice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemVoiceBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below.
    int id;
    // id is set before each lookup, so after a break it still holds the failing id; if voiceTimeTv
    // is absent the error names voiceTimeTv, and the check order decides which id is reported when
    // several are missing.
    missingId: {
      // The root itself serves as contentLayout, and a root that is not a LinearLayout fails here
      // with a ClassCastException before any child lookup.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.playBtn;
      // Looks under rootView for a view with this id; null means the inflated layout has no such
      // view.
      CircleProgress playBtn = ViewBindings.findChildViewById(rootView, id);
      if (playBtn == null) {
        break missingId;
      }

      id = R.id.voiceLayout;
      BubbleLayout voiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (voiceLayout == null) {
        break missingId;
      }

      id = R.id.voiceTimeTv;
      TextView voiceTimeTv = ViewBindings.findChildViewById(rootView, id);
      if (voiceTimeTv == null) {
        break missingId;
      }

      id = R.id.voiceTranscriptDivider;
      View voiceTranscriptDivider = ViewBindings.findChildViewById(rootView, id);
      if (voiceTranscriptDivider == null) {
        break missingId;
      }

      id = R.id.voiceTranscriptIcon;
      TextView voiceTranscriptIcon = ViewBindings.findChildViewById(rootView, id);
      if (voiceTranscriptIcon == null) {
        break missingId;
      }

      id = R.id.voiceTranscriptText;
      TextView voiceTranscriptText = ViewBindings.findChildViewById(rootView, id);
      if (voiceTranscriptText == null) {
        break missingId;
      }

      id = R.id.voiceWaveform;
      WaveformView voiceWaveform = ViewBindings.findChildViewById(rootView, id);
      if (voiceWaveform == null) {
        break missingId;
      }

      return new ChatItemVoiceBinding((LinearLayout) rootView, contentLayout, playBtn, voiceLayout,
          voiceTimeTv, voiceTranscriptDivider, voiceTranscriptIcon, voiceTranscriptText,
          voiceWaveform);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
