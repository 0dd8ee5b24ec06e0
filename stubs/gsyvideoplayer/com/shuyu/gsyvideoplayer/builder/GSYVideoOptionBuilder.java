// Stand-in for GSYVideoPlayer (not served here): the options a screen hands to its player view.
package com.shuyu.gsyvideoplayer.builder;

import android.view.View;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.io.File;

public class GSYVideoOptionBuilder {
    private View thumb;
    private String url, title;
    private VideoAllCallBack callBack;

    public GSYVideoOptionBuilder setThumbImageView(View view) {
        thumb = view;
        return this;
    }

    public GSYVideoOptionBuilder setUrl(String value) {
        url = value;
        return this;
    }

    /** Playing through the proxy cache is not done here: the url is played as it is. */
    public GSYVideoOptionBuilder setCacheWithPlay(boolean value) {
        return this;
    }

    /**
     * The cache path and the options from here to setSeekRatio are accepted and dropped, unlike
     * GSYVideoPlayer, whose build applies them to the player.
     */
    public GSYVideoOptionBuilder setCachePath(File value) {
        return this;
    }

    public GSYVideoOptionBuilder setVideoTitle(String value) {
        title = value;
        return this;
    }

    public GSYVideoOptionBuilder setIsTouchWiget(boolean value) {
        return this;
    }

    public GSYVideoOptionBuilder setRotateViewAuto(boolean value) {
        return this;
    }

    public GSYVideoOptionBuilder setLockLand(boolean value) {
        return this;
    }

    public GSYVideoOptionBuilder setShowFullAnimation(boolean value) {
        return this;
    }

    public GSYVideoOptionBuilder setNeedLockFull(boolean value) {
        return this;
    }

    public GSYVideoOptionBuilder setSeekRatio(float value) {
        return this;
    }

    public GSYVideoOptionBuilder setVideoAllCallBack(VideoAllCallBack value) {
        callBack = value;
        return this;
    }

    public void build(StandardGSYVideoPlayer player) {
        player.setUp(url, title, thumb, callBack);
    }
}
