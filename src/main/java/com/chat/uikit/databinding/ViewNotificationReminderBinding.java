/*
 * Wraps the notification reminder layout, exposing its dismiss, settings and message text views
 * under a LinearLayout root. Both inflate overloads pass the inflated root to bind, which finds
 * each text view by id and throws with the resource name of the first one missing.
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

import com.chat.uikit.R;

public final class ViewNotificationReminderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView notificationReminderDismiss;

  @NonNull
  public final TextView notificationReminderSettings;

  @NonNull
  public final TextView notificationReminderText;

  private ViewNotificationReminderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView notificationReminderDismiss,
      @NonNull TextView notificationReminderSettings,
      @NonNull TextView notificationReminderText) {
    this.rootView = rootView;
    this.notificationReminderDismiss = notificationReminderDismiss;
    this.notificationReminderSettings = notificationReminderSettings;
    this.notificationReminderText = notificationReminderText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNotificationReminderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNotificationReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the layout's root as the return value for bind; attaching
    // is done afterwards by hand, so a true flag with a null parent throws.
    View root = inflater.inflate(R.layout.view_notification_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNotificationReminderBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that, after a break, it names the view not found; the lookup
    // order is dismiss, settings, then text.
    missingId: {
      id = R.id.notificationReminderDismiss;
      TextView notificationReminderDismiss = ViewBindings.findChildViewById(rootView, id);
      if (notificationReminderDismiss == null) {
        break missingId;
      }

      id = R.id.notificationReminderSettings;
      TextView notificationReminderSettings = ViewBindings.findChildViewById(rootView, id);
      if (notificationReminderSettings == null) {
        break missingId;
      }

      id = R.id.notificationReminderText;
      TextView notificationReminderText = ViewBindings.findChildViewById(rootView, id);
      if (notificationReminderText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three children are found, so a wrong root
      // type shows up as ClassCastException here rather than as a missing id.
      return new ViewNotificationReminderBinding((LinearLayout) rootView,
          notificationReminderDismiss, notificationReminderSettings, notificationReminderText);
    }
    // getResourceName maps the stored id back to a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
