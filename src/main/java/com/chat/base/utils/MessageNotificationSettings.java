/*
 * Diagnoses why message notifications may not appear and builds the settings intent that fixes the
 * problem. inspect checks the app-wide switch, then the channel chosen from the sound and
 * vibration choices, and returns the first problem found or null. inspectCall checks the
 * full-screen intent permission. settingsIntent turns an Issue into either a
 * full-screen-permission intent or a notification-settings intent, and open starts that intent,
 * falling back to the app details page when no activity handles it.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public final class MessageNotificationSettings {
    private MessageNotificationSettings() {
    }

    public enum Reason {
        APP_DISABLED,
        CHANNEL_DISABLED,
        CHANNEL_QUIET,
        SOUND_DISABLED,
        BADGES_DISABLED,
        FULL_SCREEN_DISABLED
    }
    /**
     * Describes one problem. channelId is null when the problem is not tied to a single channel,
     * for example when the app is disabled or the channel's group is blocked.
     */
    public static final class Issue {
        public final Reason reason;
        public final String channelId;
        private Issue(Reason reason, String channelId) {
            this.reason = reason;
            this.channelId = channelId;
        }

        /**
         * Produces text such as CHANNEL_QUIET:wk_new_msg_notification_v2; a null channelId gives
         * text ending in :null.
         */
        public String key() {
            return reason.name() + ":" + channelId;
        }
    }

    /**
     * With both sound and vibration on, the base name is kept. Without sound, _mute_vibrate or
     * _mute is appended; with sound but no vibration, _sound_only is appended. The result is then
     * passed through NotificationCompatUtil.getChannelSettingsId.
     */
    public static String selectedChannelId(Context context, boolean sound, boolean vibration) {
        String channelId = "wk_new_msg_notification_v2";
        if (!sound) {
            channelId += vibration ? "_mute_vibrate" : "_mute";
        } else if (!vibration) {
            channelId += "_sound_only";
        }
        return NotificationCompatUtil.getChannelSettingsId(context, channelId);
    }

    /**
     * Checks run in a fixed order and the first match wins, so a disabled channel is reported even
     * if its badges are also off. Before Android O only the app-wide switch is checked, and a
     * channel that does not exist yet yields null.
     */
    public static Issue inspect(Context context, boolean sound, boolean vibration) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return new Issue(Reason.APP_DISABLED, null);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        String channelId = selectedChannelId(context, sound, vibration);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null) {
            return null;
        }
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return new Issue(Reason.CHANNEL_DISABLED, channelId);
        }
        // A blocked group silences the channel without changing its own importance, so this Issue
        // carries no channel id and the settings screen opens at app level.
        if (isGroupBlocked(manager, channel)) {
            return new Issue(Reason.CHANNEL_DISABLED, null);
        }
        // Importance above NONE but below DEFAULT, that is LOW or MIN, is reported as quiet rather
        // than disabled.
        if (channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT) {
            return new Issue(Reason.CHANNEL_QUIET, channelId);
        }
        if (sound && channel.getSound() == null) {
            return new Issue(Reason.SOUND_DISABLED, channelId);
        }
        if (!channel.canShowBadge()) {
            return new Issue(Reason.BADGES_DISABLED, channelId);
        }
        return null;
    }

    public static Intent settingsIntent(Context context, Issue issue) {
        if (issue != null && issue.reason == Reason.FULL_SCREEN_DISABLED) {
            return fullScreenSettingsIntent(context);
        }
        return channelSettingsIntent(context, issue == null ? null : issue.channelId);
    }

    public static Issue inspectCall(Context context) {
        // API 34 is Android 14, where canUseFullScreenIntent exists; older versions return null.
        if (Build.VERSION.SDK_INT < 34) return null;
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && !manager.canUseFullScreenIntent()
                ? new Issue(Reason.FULL_SCREEN_DISABLED, null)
                : null;
    }

    public static Intent fullScreenSettingsIntent(Context context) {
        if (Build.VERSION.SDK_INT < 34) {
            return channelSettingsIntent(context, null);
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * On Android O and later, the intent targets the channel page only when the channel exists,
     * its group is not blocked and the app's notifications are enabled; otherwise it stays on the
     * app notification page. Before O, the extras use the app_package and app_uid keys.
     */
    public static Intent channelSettingsIntent(Context context, String channelId) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = channelId == null ? null : manager.getNotificationChannel(channelId);
            if (channel != null && !isGroupBlocked(manager, channel)
                    && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
        } else {
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static boolean isGroupBlocked(NotificationManager manager, NotificationChannel channel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || channel.getGroup() == null) {
            return false;
        }
        NotificationChannelGroup group = manager.getNotificationChannelGroup(channel.getGroup());
        return group != null && group.isBlocked();
    }

    public static void open(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            if (!(context instanceof Activity)) fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fallback);
        }
    }
}
