// Stand-in for the player SDK's IPlayer (the SDK is not served here): the nested types and listener
// interfaces the app's player code names.
package com.aliyun.player;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.TrackInfo;

public interface IPlayer {

    enum ScaleMode { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    /**
     * Only Inaccurate exists here; the SDK also offers Accurate seeking.
     */
    enum SeekMode { Inaccurate }

    enum Option { RenderFPS, DownloadBitrate }

    interface OnPreparedListener { void onPrepared(); }

    interface OnVideoSizeChangedListener { void onVideoSizeChanged(int width, int height); }

    interface OnTrackChangedListener {
        void onChangedSuccess(TrackInfo track);

        void onChangedFail(TrackInfo track, ErrorInfo error);
    }

    interface OnRenderingStartListener { void onRenderingStart(); }

    interface OnStateChangedListener { void onStateChanged(int state); }

    interface OnCompletionListener { void onCompletion(); }

    interface OnLoadingStatusListener {
        void onLoadingBegin();

        void onLoadingProgress(int percent, float netSpeed);

        void onLoadingEnd();
    }

    interface OnInfoListener { void onInfo(InfoBean info); }

    interface OnErrorListener { void onError(ErrorInfo error); }

    interface OnVideoRenderedListener { void onVideoRendered(long timeMs, long pts); }
}
