// Stand-in for GSYVideoPlayer (not served here): a plain player view. It plays its url with the
// platform MediaPlayer on a TextureView, under a title, a back and a fullscreen button and the cover.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

/**
 * Unlike GSYVideoPlayer, this view draws no seek bar, progress or loading controls and handles no
 * touch gestures; its buttons only show icons and have no click handling.
 */
public class StandardGSYVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_ERROR = 7;

    protected final TextView mTitleTextView;
    protected final ImageView mBackButton;
    protected final ImageView mFullscreenButton;
    protected final FrameLayout mThumbImageViewLayout;
    private final TextureView texture;
    private MediaPlayer player;
    private Surface surface;
    protected String mUrl;
    protected VideoAllCallBack mVideoAllCallBack;
    protected int mCurrentState = CURRENT_STATE_NORMAL;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        texture = new TextureView(context);
        texture.setSurfaceTextureListener(this);
        addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mThumbImageViewLayout = new FrameLayout(context);
        addView(mThumbImageViewLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTitleTextView = new TextView(context);
        addView(mTitleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        mBackButton = new ImageView(context);
        mBackButton.setImageResource(android.R.drawable.ic_menu_revert);
        addView(mBackButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        mFullscreenButton = new ImageView(context);
        mFullscreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        addView(mFullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    /**
     * Always returns this view, unlike GSYVideoPlayer, which returns its fullscreen player while
     * one is shown.
     */
    public StandardGSYVideoPlayer getCurrentPlayer() {
        return this;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setUp(String url, String title, View thumb, VideoAllCallBack callBack) {
        release();
        mUrl = url;
        mTitleTextView.setText(title);
        mVideoAllCallBack = callBack;
        mThumbImageViewLayout.removeAllViews();
        if (thumb != null) {
            if (thumb.getParent() instanceof FrameLayout) ((FrameLayout) thumb.getParent()).removeView(thumb);
            mThumbImageViewLayout.addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /** Prepares the url and starts it once prepared; the callback hears of either outcome. */
    public void startPlayLogic() {
        release();
        if (mUrl == null) return;
        // Plays through the platform MediaPlayer and starts as soon as it is prepared, unlike
        // GSYVideoPlayer, which plays through its pluggable player cores.
        MediaPlayer media = new MediaPlayer();
        player = media;
        mCurrentState = CURRENT_STATE_PREPAREING;
        media.setOnPreparedListener(mp -> {
            if (player != mp) return;
            mCurrentState = CURRENT_STATE_PLAYING;
            mThumbImageViewLayout.setVisibility(GONE);
            mp.start();
            if (mVideoAllCallBack != null) mVideoAllCallBack.onPrepared(mUrl);
        });
        media.setOnErrorListener((mp, what, extra) -> {
            if (player == mp) failed(what);
            return true;
        });
        try {
            media.setDataSource(getContext(), Uri.parse(mUrl));
            if (surface != null) media.setSurface(surface);
            media.prepareAsync();
        } catch (Exception e) {
            failed(e);
        }
    }

    private void failed(Object why) {
        mCurrentState = CURRENT_STATE_ERROR;
        if (mVideoAllCallBack != null) mVideoAllCallBack.onPlayError(mUrl, why);
    }

    public void release() {
        MediaPlayer old = player;
        player = null;
        mCurrentState = CURRENT_STATE_NORMAL;
        if (old != null) old.release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) player.setSurface(null);
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
