package com.chat.video;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/** The player view of PlayVideoActivity: a standard player whose long press asks the screen to save. */
public class VideoPlayer extends StandardGSYVideoPlayer {
    public interface ILongClick {
        void onLongClick();
    }

    public VideoPlayer(Context context) {
        super(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLongClick(ILongClick longClick) {
        setOnLongClickListener(v -> {
            longClick.onLongClick();
            return true;
        });
    }
}
