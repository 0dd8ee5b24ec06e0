/*
 * Posts a low-importance ongoing call notification and promotes the service to the foreground with
 * it, then stays until stopped. Each start command builds the channel and notification again. On
 * Android 11 and later the foreground type is declared as microphone.
 */
package cn.telrenix.im.livekit.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the process in the foreground while a call runs minimized (LiveKitManagerV2.startKeepLiveService starts it
 * with startForegroundService, stopKeepService stops it). Tapping the notification brings the app's task back.
 */
public class LiveKitForegroundService extends Service {
    private static final String CHANNEL = "video_call_channel_id";
    /**
     * The notification ID also serves as the PendingIntent request code.
     */
    private static final int NOTIFICATION = 131104;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL, "通话", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // REORDER_TO_FRONT with SINGLE_TOP brings back an existing launcher activity instead of
        // stacking a new one. Without a launch intent the notification has no tap action.
        PendingIntent pending = open == null ? null : PendingIntent.getActivity(this, NOTIFICATION,
                open.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this))
                .setSmallIcon(android.R.drawable.sym_call_outgoing)
                .setContentTitle("通话进行中")
                .setContentIntent(pending).setOngoing(true).setCategory(Notification.CATEGORY_CALL)
                .build();
        // If startForeground throws, the service stops itself instead of running on in the
        // background.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION, notification);
            }
        } catch (RuntimeException e) {
            stopSelf();
        }
        // NOT_STICKY means the service isn't recreated if the system kills the process.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
