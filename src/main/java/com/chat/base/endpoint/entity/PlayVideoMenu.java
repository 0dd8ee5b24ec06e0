package com.chat.base.endpoint.entity;

import android.app.Activity;
import android.view.View;

/** Handed to "play_video": what to play and where the tap came from. */
public class PlayVideoMenu {
    public Activity activity;
    public View view;
    public String title;
    public String playUrl;
    public String coverUrl;
    public String messageId;
    public boolean socialMedia;
    /** Seconds since the epoch after which the media may no longer be played; 0 for never. */
    public long mediaExpiresAt;
    /** A MediaPreviewFiles lease that keeps a local preview file alive while it plays. */
    public String previewLeaseId;

    public PlayVideoMenu(Activity activity, View view, String title, String playUrl, String coverUrl) {
        this.activity = activity;
        this.view = view;
        this.title = title;
        this.playUrl = playUrl;
        this.coverUrl = coverUrl;
    }
}
