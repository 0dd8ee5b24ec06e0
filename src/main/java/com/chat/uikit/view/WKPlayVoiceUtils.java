/*
 * Keeps a single MediaPlayer and the key of the clip it plays, and reports events to every
 * registered listener under that key. playVoice first stops whatever is playing, then prepares
 * synchronously and starts playback. While playing, a main-thread Handler polls progress every 100
 * ms. Completion, stop and a failed start all go through release, which cancels the polling and
 * clears the player and key. Listeners hear onCompletion or onStop, but nothing on a failed start.
 */
package com.chat.uikit.view;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one voice player of the app: plays a file under a key (the clip's url) and reports progress, completion
 * and stop to its listeners by that key.
 */
public class WKPlayVoiceUtils {
    private static final WKPlayVoiceUtils INSTANCE = new WKPlayVoiceUtils();
    /**
     * Copy-on-write, so a listener may remove itself inside a callback without disturbing the
     * loops below.
     */
    private final List<IPlayListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private String playingKey;

    public interface IPlayListener {
        void onCompletion(String key);

        void onProgress(String key, float pg);

        void onStop(String key);
    }

    private WKPlayVoiceUtils() {
    }

    public static WKPlayVoiceUtils getInstance() {
        return INSTANCE;
    }

    public void setPlayListener(IPlayListener listener) {
        // Adding the same listener twice has no effect, so each listener hears each event once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(IPlayListener listener) {
        listeners.remove(listener);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void playVoice(String path, String key) {
        // Stopping first reports onStop for the old key, so whoever shows the previous clip can
        // reset before the new one starts.
        stopPlay();
        try {
            // Stored in the field at once, so if setDataSource or prepare throws, release in the
            // catch frees this player too.
            MediaPlayer mediaPlayer = player = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(mp -> {
                // The key is read before release clears it, so listeners get the finished clip's
                // key rather than null.
                String done = playingKey;
                release();
                for (IPlayListener l : listeners) l.onCompletion(done);
            });
            // prepare blocks until the source is ready, so the wait happens on the calling thread.
            mediaPlayer.prepare();
            mediaPlayer.start();
            player = mediaPlayer;
            playingKey = key;
            // Starts the polling; tick reschedules itself while playback lasts.
            handler.post(this::tick);
        } catch (Exception e) {
            release();
        }
    }

    public void stopPlay() {
        if (player == null) return;
        // As with completion, the key is captured before release nulls it.
        String stopped = playingKey;
        release();
        for (IPlayListener l : listeners) l.onStop(stopped);
    }

    private void tick() {
        // Stops rescheduling once playback ends or the duration is unknown, so no onProgress
        // follows.
        if (player == null || !player.isPlaying() || player.getDuration() <= 0) return;
        // pg runs from 0 to 1: at 1500 ms into a 6000 ms clip it is 0.25.
        float pg = (float) player.getCurrentPosition() / player.getDuration();
        for (IPlayListener l : listeners) l.onProgress(playingKey, pg);
        handler.postDelayed(this::tick, 100);
    }

    private void release() {
        // Removing all callbacks cancels any pending tick, so no progress is reported for a
        // released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        playingKey = null;
    }
}
