/*
 * Shows a feed item's image URLs as thumbnails and opens a full-screen viewer on tap, unless
 * SocialVideoCard.expired reports the item's media as expired.
 */
package com.chat.uikit.feed;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKApiConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.social.SocialVideoCard;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.util.SmartGlideImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FeedImageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    private final String mediaStatus;
    private final long mediaExpiresAt;

    public FeedImageAdapter() {
        // Null status and an expiry of 0; whether that counts as expired is decided by
        // SocialVideoCard.expired.
        this(null, 0);
    }

    public FeedImageAdapter(String mediaStatus, long mediaExpiresAt) {
        super(R.layout.item_feed_image_layout);
        this.mediaStatus = mediaStatus;
        this.mediaExpiresAt = mediaExpiresAt;
        setOnItemClickListener((adapter, view, position) -> previewImages(view, position));
    }

    @Override
    protected void convert(BaseViewHolder holder, String url) {
        ImageView iv = holder.getView(R.id.imageIv);
        GlideUtils.getInstance().showImg(getContext(), WKApiConfig.getShowUrl(url), iv);
    }

    private void previewImages(View view, int position) {
        if (SocialVideoCard.expired(mediaStatus, mediaExpiresAt)) {
            WKToastUtils.getInstance().showToastNormal("媒体已超过保存期限");
            return;
        }
        // Every image goes into the viewer, resolved through WKApiConfig.getShowUrl, and position
        // selects the tapped one as the starting image.
        List<Object> fullUrls = new ArrayList<>();
        for (String u : getData()) {
            fullUrls.add(WKApiConfig.getShowUrl(u));
        }
        if (fullUrls.isEmpty()) return;
        // The tapped image is the source view for the viewer; if the click target is the whole
        // cell, its imageIv is looked up instead.
        ImageView srcView = view instanceof ImageView ? (ImageView) view
                : view.findViewById(R.id.imageIv);
        new XPopup.Builder(getContext())
                .asImageViewer(srcView, position, fullUrls,
                        (popupView, pos) -> {}, new SmartGlideImageLoader())
                .show();
    }
}
