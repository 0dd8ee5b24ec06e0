/*
 * Turns a Channel description into notifications. On Android 8 and later,
 * createNotificationBuilder registers the channel with the system every time it runs. It then
 * returns a builder whose priority, visibility, vibration and sound repeat the channel's settings
 * for older versions. notify posts a built notification and absorbs a permission refusal. Channel
 * fields are fixed at construction, so each differently configured channel needs its own instance.
 */
package com.chat.base.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Notification channels and builders. */
public class NotificationCompatUtil {
    private NotificationCompatUtil() {
    }

    /** What a channel is registered with; the system keeps the first registration of an id. */
    public static class Channel {
        public final String channelId;
        public final String name;
        public final int importance;
        public final String description;
        public final int lockScreenVisibility;
        public final long[] vibrate;
        public final Uri sound;
        public final boolean enableSound;

        public Channel(String channelId, String name, int importance) {
            // Defaults: no description, private on the lock screen, no vibration and the default
            // sound.
            this(channelId, name, importance, null, NotificationCompat.VISIBILITY_PRIVATE, null, null, true);
        }

        public Channel(String channelId, String name, int importance, String description,
                       int lockScreenVisibility, long[] vibrate, Uri sound) {
            this(channelId, name, importance, description, lockScreenVisibility, vibrate, sound, true);
        }

        /** enableSound false makes the channel silent; otherwise it plays sound, or the default sound when null. */
        public Channel(String channelId, String name, int importance, String description,
                       int lockScreenVisibility, long[] vibrate, Uri sound, boolean enableSound) {
            this.channelId = channelId;
            this.name = name;
            this.importance = importance;
            this.description = description;
            this.lockScreenVisibility = lockScreenVisibility;
            this.vibrate = vibrate;
            this.sound = sound;
            this.enableSound = enableSound;
        }
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context, Channel channel,
                                                                      CharSequence title, CharSequence text, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(channel.channelId, channel.name, channel.importance);
            nc.setDescription(channel.description);
            nc.setLockscreenVisibility(channel.lockScreenVisibility);
            // Vibration is on only when a pattern is given.
            nc.enableVibration(channel.vibrate != null);
            if (channel.vibrate != null) nc.setVibrationPattern(channel.vibrate);
            // setSound(null, null) silences the channel. With sound enabled but no URI, no call is
            // made, so the channel keeps the system default sound.
            if (!channel.enableSound) {
                nc.setSound(null, null);
            } else if (channel.sound != null) {
                nc.setSound(channel.sound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(nc);
        }
        // Priority maps importance in two steps: IMPORTANCE_HIGH and above give PRIORITY_HIGH, and
        // everything else, even IMPORTANCE_LOW, gives PRIORITY_DEFAULT. Auto-cancel removes the
        // notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(channel.importance >= NotificationManager.IMPORTANCE_HIGH
                        ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(channel.lockScreenVisibility)
                .setAutoCancel(true);
        if (channel.vibrate != null) builder.setVibrate(channel.vibrate);
        // A null sound adds nothing here, leaving the builder's default.
        if (channel.enableSound && channel.sound != null) builder.setSound(channel.sound);
        if (intent != null) {
            // With request code 0 and FLAG_UPDATE_CURRENT, notifications whose intents match share
            // one PendingIntent, and the latest call replaces its extras. FLAG_IMMUTABLE keeps
            // receivers from filling in the intent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    public static void notify(Context context, int id, Notification notification) {
        try {
            NotificationManagerCompat.from(context).notify(id, notification);
        } catch (SecurityException e) {
            // Without the notification permission nothing is posted.
            WKLogUtils.e("notify refused: " + e.getMessage());
        }
    }

    /** The id under which the channel's system settings are found: channels are registered under their own id. */
    public static String getChannelSettingsId(Context context, String channelId) {
        // The context is not used.
        return channelId;
    }
}
