/*
 * Turns the act_group_voice_meeting layout into typed, non-null fields: inflate builds the tree
 * and bind resolves nine children by id, returning the binding only when all are present and
 * otherwise throwing with the first missing id. Unlike the call bindings, the root is a
 * LinearLayout and no public field aliases it.
 */
package cn.telrenix.im.livekit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.livekit.R;

/**
 * The private constructor means bind is the single way to get an instance.
 */
public final class ActGroupVoiceMeetingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as TextView, so any TextView subclass with this id is accepted; a view of another
   * class fails bind with ClassCastException.
   */
  @NonNull
  public final TextView backButton;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final Button inviteButton;

  @NonNull
  public final Button leaveButton;

  @NonNull
  public final TextView meetingState;

  @NonNull
  public final Button micButton;

  @NonNull
  public final TextView participantCount;

  /**
   * A container rather than a text view; bind only checks that it exists, and nothing here adds
   * children to it.
   */
  @NonNull
  public final LinearLayout participantList;

  @NonNull
  public final Button speakerButton;

  /**
   * Parameter order must match the call in bind; several Buttons and TextViews sit side by side,
   * so a swap would still compile.
   */
  private ActGroupVoiceMeetingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView backButton, @NonNull TextView groupName, @NonNull Button inviteButton,
      @NonNull Button leaveButton, @NonNull TextView meetingState, @NonNull Button micButton,
      @NonNull TextView participantCount, @NonNull LinearLayout participantList,
      @NonNull Button speakerButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.groupName = groupName;
    this.inviteButton = inviteButton;
    this.leaveButton = leaveButton;
    this.meetingState = meetingState;
    this.micButton = micButton;
    this.participantCount = participantCount;
    this.participantList = participantList;
    this.speakerButton = speakerButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActGroupVoiceMeetingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActGroupVoiceMeetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the layout's root rather than the parent;
    // attaching happens next when asked.
    View root = inflater.inflate(R.layout.act_group_voice_meeting, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActGroupVoiceMeetingBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out here with id set to the one that failed; ids are tried
    // alphabetically, so backButton is checked first.
    missingId: {
      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.groupName;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.inviteButton;
      Button inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      id = R.id.leaveButton;
      Button leaveButton = ViewBindings.findChildViewById(rootView, id);
      if (leaveButton == null) {
        break missingId;
      }

      id = R.id.meetingState;
      TextView meetingState = ViewBindings.findChildViewById(rootView, id);
      if (meetingState == null) {
        break missingId;
      }

      id = R.id.micButton;
      Button micButton = ViewBindings.findChildViewById(rootView, id);
      if (micButton == null) {
        break missingId;
      }

      id = R.id.participantCount;
      TextView participantCount = ViewBindings.findChildViewById(rootView, id);
      if (participantCount == null) {
        break missingId;
      }

      id = R.id.participantList;
      // Resolved like the buttons; its children are not inspected.
      LinearLayout participantList = ViewBindings.findChildViewById(rootView, id);
      if (participantList == null) {
        break missingId;
      }

      id = R.id.speakerButton;
      Button speakerButton = ViewBindings.findChildViewById(rootView, id);
      if (speakerButton == null) {
        break missingId;
      }

      // The root is only cast here, after all nine lookups, so a root that isn't a LinearLayout
      // fails with ClassCastException even when every id is present.
      return new ActGroupVoiceMeetingBinding((LinearLayout) rootView, backButton, groupName,
          inviteButton, leaveButton, meetingState, micButton, participantCount, participantList,
          speakerButton);
    }
    // Reached only by a break; the message carries the full resource name of the id that was null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
