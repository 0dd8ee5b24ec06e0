/*
 * Registers two endpoint methods with EndpointManager when init runs, and keeps the
 * AlbumVideoCompressor that one of them feeds. play_video copies the menu's URL, cover and media
 * fields into an intent and starts PlayVideoActivity, with a shared-element transition when a
 * source view is given. videoCompress hands the menu to the compressor's queue. Both methods
 * return null for an argument of any other type.
 */
package com.chat.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityOptionsCompat;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PlayVideoMenu;
import com.chat.base.endpoint.entity.VideoCompressMenu;

/** The video module: "play_video" opens PlayVideoActivity, "videoCompress" queues an album video for compression. */
public class WKVideoApplication {
    /**
     * compressor is set in init, the same call that registers the method using it, so that method
     * never sees it null.
     */
    private static final WKVideoApplication INSTANCE = new WKVideoApplication();
    private AlbumVideoCompressor compressor;

    public static WKVideoApplication getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        compressor = new AlbumVideoCompressor(context);
        EndpointManager.getInstance().setMethod("play_video", object -> {
            // Any other argument is ignored and returns null, the same value as a successful open.
            if (!(object instanceof PlayVideoMenu)) return null;
            PlayVideoMenu menu = (PlayVideoMenu) object;
            Activity activity = menu.activity;
            Intent intent = new Intent(activity, PlayVideoActivity.class)
                    .putExtra("url", menu.playUrl)
                    .putExtra("coverImg", menu.coverUrl)
                    .putExtra("socialMedia", menu.socialMedia)
                    .putExtra("mediaExpiresAt", menu.mediaExpiresAt);
            // messageId and the preview lease id are optional and are put only when non-null.
            if (menu.messageId != null) intent.putExtra("messageId", menu.messageId);
            if (menu.previewLeaseId != null) intent.putExtra("mediaPreviewLeaseId", menu.previewLeaseId);
            // The cover the user tapped grows into the player (PlayVideoActivity names it "coverIv").
            activity.startActivity(intent, menu.view == null ? null
                    : ActivityOptionsCompat.makeSceneTransitionAnimation(activity, menu.view, "coverIv").toBundle());
            // Always null, so the invoker cannot tell whether the activity opened.
            return null;
        });
        EndpointManager.getInstance().setMethod("videoCompress", object -> {
            if (!(object instanceof VideoCompressMenu)) return null;
            compressor.enqueue((VideoCompressMenu) object);
            // TRUE tells the invoker the video was queued; a wrong argument type gives null
            // instead.
            return Boolean.TRUE;
        });
    }
}
