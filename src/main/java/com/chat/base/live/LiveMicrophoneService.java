/*
 * Runs a microphone-type foreground service so a live session can keep sending audio while the app
 * is in the background. Static start and stop coordinate with onStartCommand through two volatile
 * session ids: requestedSession is set as soon as a start is issued, runningSession only after
 * startForeground succeeds, and ready reports whether the service runs for a given session. Each
 * instance keeps its promoted session in ownedSession so onDestroy clears the shared ids only
 * while they still name it.
 */
package com.chat.base.live;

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

public final class LiveMicrophoneService extends Service {
    private static final String CHANNEL="zhonghe-live-microphone";
    private static final int NOTIFICATION=4318;
    private static volatile String requestedSession="",runningSession="";
    private String ownedSession="";
    public static boolean ready(String session){return session!=null&&session.equals(runningSession);}
    public static boolean start(Context context,String session){
        if(session==null)return false;
        // A repeated start for the already requested session returns true without sending another
        // intent.
        if(session.equals(requestedSession))return true;
        requestedSession=session;
        try{
            Context application=context.getApplicationContext();
            Intent intent=new Intent(application,LiveMicrophoneService.class).putExtra("sessionId",session);
            // From API 26 a background-capable start must use startForegroundService, which
            // obliges the service to call startForeground soon after.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)application.startForegroundService(intent);
            else application.startService(intent);
            return true;
        }catch(RuntimeException ignored){
            // Clearing the request on failure lets the next start for the same session try again
            // instead of returning true.
            requestedSession="";
            return false;
        }
    }
    public static void stop(Context context,String session){
        // A stop for a session other than the requested one is ignored, so an older caller cannot
        // end a newer session.
        if(session==null||!session.equals(requestedSession))return;
        // A start that has not reached startForeground yet is left for onStartCommand to end.
        boolean running=!runningSession.isEmpty();
        runningSession="";requestedSession="";
        // stopService is sent only when the service has already been promoted for a session.
        if(running)context.getApplicationContext().stopService(
                new Intent(context.getApplicationContext(),LiveMicrophoneService.class));
    }
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // A null intent gives a null session and takes the rejection path below.
        String session=intent==null?null:intent.getStringExtra("sessionId");
        if(session==null||!session.equals(requestedSession)){
            // A foreground start must still reach startForeground before the service stops.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&runningSession.isEmpty())try{
                createChannel();
                startForeground(NOTIFICATION,new Notification.Builder(this,CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_btn_speak_now).build());
            }catch(RuntimeException ignored){}
            stopSelf(startId);return START_NOT_STICKY;}
        // Recorded before promotion so onDestroy can clear the shared ids even if startForeground
        // fails.
        ownedSession=session;
        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                createChannel();
            Intent openPage=new Intent().setClassName(this,"com.chat.base.act.WKWebViewActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; the
            // activity is reused rather than stacked.
            PendingIntent pending=PendingIntent.getActivity(this,NOTIFICATION,openPage,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            Notification notification=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O
                    ?new Notification.Builder(this,CHANNEL)
                    :new Notification.Builder(this))
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentTitle("融言直播正在进行")
                    .setContentText("切屏继续发送已开启的麦克风，返回直播页恢复摄像头")
                    .setContentIntent(pending).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(Notification.PRIORITY_LOW).build();
            // From API 30 the microphone foreground type is declared explicitly.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
                startForeground(NOTIFICATION,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(NOTIFICATION,notification);
            // Set only after startForeground returns, which is what makes ready() true.
            runningSession=session;
        }catch(RuntimeException ignored){
            // Any failure clears both ids and stops the whole service.
            runningSession="";requestedSession="";stopSelf();
        }
        // The service is not recreated after being killed, so a session must be started again
        // explicitly.
        return START_NOT_STICKY;
    }
    private void createChannel(){
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(CHANNEL,"融言直播麦克风",
                        NotificationManager.IMPORTANCE_LOW));
    }
    @Override public void onDestroy(){
        // Clears the shared ids only if they still name this instance's session, so a newer
        // session's request survives.
        if(ownedSession.equals(runningSession))runningSession="";
        if(ownedSession.equals(requestedSession))requestedSession="";
        stopForeground(true);
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent){return null;}
}
