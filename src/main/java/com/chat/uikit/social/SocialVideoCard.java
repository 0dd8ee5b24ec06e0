/*
 * Binds a social post's video preview into a list row and opens playback through the "play_video"
 * endpoint. Expiry is checked against the current Unix time in seconds, both when the row is bound
 * and again on tap, so a card that expires while on screen hides itself when tapped. Each bind
 * resets visibility and the click listener, since rows are reused.
 */
package com.chat.uikit.social;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKApiConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PlayVideoMenu;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;

public final class SocialVideoCard {
    private SocialVideoCard() {}

    public static boolean expired(String media, long expire) {
        // Converts milliseconds to seconds to match the unit of expire.
        return SocialMediaPolicy.expired(media, expire, System.currentTimeMillis() / 1000L);
    }

    public static void bind(Context context, BaseViewHolder holder, String title,
                     String path, String cover, long duration, String media, long expire) {
        boolean expired = expired(media, expire);
        // setGone hides the view when its flag is true, so the expired label shows only when the
        // media has expired.
        holder.setGone(R.id.mediaExpiredTv, !expired);
        View box = holder.getView(R.id.videoLayout);
        box.setVisibility(!expired && !TextUtils.isEmpty(path) ? View.VISIBLE : View.GONE);
        // Cleared before the early return so a reused row never keeps an older post's handler.
        box.setOnClickListener(null);
        if (box.getVisibility() != View.VISIBLE) return;
        String url = WKApiConfig.getShowUrl(path);
        // With no cover, the video path itself is used as the preview image.
        String preview = WKApiConfig.getShowUrl(TextUtils.isEmpty(cover) ? path : cover);
        GlideUtils.getInstance().showImg(context, preview, holder.getView(R.id.videoCoverIv));
        // A zero or negative duration hides the label; 59,500 ms shows "1:00".
        holder.setGone(R.id.videoDurationTv, duration <= 0);
        holder.setText(R.id.videoDurationTv, duration <= 0 ? ""
                : SocialMediaPolicy.durationLabel(duration));
        box.setOnClickListener(view -> {
            if (expired(media, expire)) {
                box.setVisibility(View.GONE);
                holder.setGone(R.id.mediaExpiredTv, false);
                WKToastUtils.getInstance().showToastNormal("媒体已超过保存期限");
                return;
            }
            // PlayVideoMenu needs an Activity, so a tap from any other context does nothing.
            if (!(context instanceof Activity)) return;
            PlayVideoMenu item = new PlayVideoMenu((Activity) context, box, title, url, preview);
            item.socialMedia = true;
            item.mediaExpiresAt = expire;
            EndpointManager.getInstance().invoke("play_video", item);
        });
    }
}
