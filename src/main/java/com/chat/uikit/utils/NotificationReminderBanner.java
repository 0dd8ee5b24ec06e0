/*
 * Shows a one-line reminder about a notification settings problem, with dismiss and open-settings
 * buttons. The owner passes the current MessageNotificationSettings.Issue to refresh whenever it
 * rechecks. The view keeps that issue and the key of the last dismissed one. A dismissed issue
 * stays hidden across refreshes until an issue with a different key, or a null issue, arrives;
 * after that it can show again.
 */
package com.chat.uikit.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chat.base.utils.MessageNotificationSettings;
import com.chat.uikit.R;

public final class NotificationReminderBanner extends LinearLayout {
    private MessageNotificationSettings.Issue issue;
    private String dismissedKey;

    public NotificationReminderBanner(Context context) {
        this(context, null);
    }

    public NotificationReminderBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_notification_reminder, this, true);
        setVisibility(GONE);
        findViewById(R.id.notificationReminderDismiss).setOnClickListener(v -> {
            // Remembers which issue was dismissed, so later refresh calls with the same key keep
            // the banner hidden.
            if (issue != null) dismissedKey = issue.key();
            setVisibility(GONE);
        });
        findViewById(R.id.notificationReminderSettings).setOnClickListener(v -> {
            if (issue != null) MessageNotificationSettings.open(getContext(),
                    MessageNotificationSettings.settingsIntent(getContext(), issue));
        });
    }

    public void refresh(MessageNotificationSettings.Issue next) {
        issue = next;
        if (next == null) {
            // No current issue means the problem is gone, so the dismissal is forgotten and a
            // later return of the same issue will be shown.
            dismissedKey = null;
            setVisibility(GONE);
            return;
        }
        // A new key clears the old dismissal, while the same key is hidden by the next check. For
        // example, after dismissing key A, refresh(A) stays hidden and refresh(B) shows.
        if (!next.key().equals(dismissedKey)) dismissedKey = null;
        if (next.key().equals(dismissedKey)) {
            setVisibility(GONE);
            return;
        }
        int text;
        switch (next.reason) {
            case CHANNEL_DISABLED:
                text = R.string.notification_reminder_channel;
                break;
            case CHANNEL_QUIET:
                text = R.string.notification_reminder_quiet;
                break;
            case APP_DISABLED:
                text = R.string.notification_reminder_app;
                break;
            case FULL_SCREEN_DISABLED:
                text = R.string.notification_reminder_full_screen;
                break;
            case SOUND_DISABLED:
                text = R.string.notification_reminder_sound;
                break;
            // Any reason not matched above falls through to the badges text.
            default:
                text = R.string.notification_reminder_badges;
                break;
        }
        ((TextView) findViewById(R.id.notificationReminderText)).setText(text);
        setVisibility(VISIBLE);
    }
}
