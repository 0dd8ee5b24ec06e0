// Stand-in for the player SDK's AliPlayer (the SDK is not served here). A plain player that keeps
// its source, settings and state and reports state changes to its listeners; it has no decoder, so
// it renders no frame and its position only moves by seekTo/setStartTime.
package com.aliyun.player;

import android.view.Surface;

import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.PlayerScene;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;

public class AliPlayer implements IPlayer {
    public static final int IDLE = 0, INITIALIZED = 1, PREPARED = 2, STARTED = 3, PAUSED = 4,
            STOPPED = 5, COMPLETION = 6, ERROR = 7;

    private PlayerConfig config = new PlayerConfig();
    private PlayerScene scene;
    private ScaleMode scaleMode = ScaleMode.SCALE_ASPECT_FIT;
    private UrlSource source;
    private Surface surface;
    private boolean autoBandWidth;
    private boolean mute;
    private float speed = 1f;
    private long position;
    private int status = IDLE;
    private OnPreparedListener onPrepared;
    private OnStateChangedListener onStateChanged;
    private OnCompletionListener onCompletion;

    public PlayerConfig getConfig() { return config; }
    public void setConfig(PlayerConfig value) { config = value == null ? new PlayerConfig() : value; }
    public void setPlayerScene(PlayerScene value) { scene = value; }
    public void setAutoBandWidth(boolean value) { autoBandWidth = value; }
    public void setScaleMode(ScaleMode value) { scaleMode = value; }
    public void setMute(boolean value) { mute = value; }
    public void setSpeed(float value) { speed = value; }
    public void setSurface(Surface value) { surface = value; }
    public void surfaceChanged() { }
    public String getPlayerName() { return scene == PlayerScene.RTS_LIVE ? "RTS" : "default"; }

    public void setDataSource(UrlSource value) {
        source = value;
        position = 0;
        changeState(INITIALIZED);
    }

    public void setStartTime(long value, SeekMode mode) { position = Math.max(0, value); }

    /**
     * Calls onPrepared synchronously before returning, whereas the SDK prepares asynchronously;
     * with no source or URI nothing happens.
     */
    public void prepare() {
        if (source == null || source.getUri() == null) {
            return;
        }
        changeState(PREPARED);
        if (onPrepared != null) {
            onPrepared.onPrepared();
        }
    }

    public void start() {
        if (status == PREPARED || status == PAUSED || status == COMPLETION) {
            changeState(STARTED);
        }
    }

    public void pause() {
        if (status == STARTED) {
            changeState(PAUSED);
        }
    }

    public void stop() {
        if (status != IDLE) {
            changeState(STOPPED);
        }
    }

    public void release() {
        stop();
        source = null;
        surface = null;
        onPrepared = null;
        onStateChanged = null;
        onCompletion = null;
    }

    public void seekTo(long value) { position = Math.max(0, value); }
    public void selectTrack(int index) { }
    public TrackInfo currentTrack(TrackInfo.Type type) { return null; }
    public long getCurrentPosition() { return position; }
    public long getBufferedPosition() { return position; }
    /**
     * Always 0, unlike the SDK, which gives the media length once prepared; width, height and
     * rotation below are 0 too.
     */
    public long getDuration() { return 0; }
    public int getVideoWidth() { return 0; }
    public int getVideoHeight() { return 0; }
    public int getVideoRotation() { return 0; }
    public int getPlayerStatus() { return status; }
    public Object getOption(Option option) { return 0; }

    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }
    public void setOnStateChangedListener(OnStateChangedListener l) { onStateChanged = l; }
    public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }
    /**
     * This and the setters below drop their listener, so these callbacks never fire, unlike the
     * SDK during playback.
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { }
    public void setOnTrackChangedListener(OnTrackChangedListener l) { }
    public void setOnRenderingStartListener(OnRenderingStartListener l) { }
    public void setOnLoadingStatusListener(OnLoadingStatusListener l) { }
    public void setOnInfoListener(OnInfoListener l) { }
    public void setOnErrorListener(OnErrorListener l) { }
    public void setOnVideoRenderedListener(OnVideoRenderedListener l) { }

    private void changeState(int next) {
        status = next;
        if (onStateChanged != null) {
            onStateChanged.onStateChanged(next);
        }
    }
}
