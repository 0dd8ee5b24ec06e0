/*
 * Holds one ShapeableImageView filling the frame, cut to a pill, which is a circle when the view
 * is square. showAvatar picks the group or user avatar address by channel type and versions it
 * with an optional cache key. It then hands the address to GlideUtils. setSize converts dp to
 * pixels and writes the result into the view's layout params, creating them if absent.
 */
package com.chat.base.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.chat.base.config.WKApiConfig;
import com.chat.base.glide.AvatarUrlVersion;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.AndroidUtilities;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelMember;
import com.lorvevan.wukongim.entity.WKChannelType;

/** A round avatar of a user or a group, loaded from the server's avatar address. */
public class AvatarView extends FrameLayout {
    public ShapeableImageView imageView;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ShapeableImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // PILL rounds each side fully, so equal width and height give a round avatar.
        imageView.setShapeAppearanceModel(ShapeAppearanceModel.builder().setAllCornerSizes(ShapeAppearanceModel.PILL).build());
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Square size in dp. */
    public void setSize(float dp) {
        // The cast truncates fractions: 40.7 dp becomes 40 dp.
        setSize((int) dp, (int) dp);
    }

    public void setSize(int dp) {
        setSize(dp, dp);
    }

    public void setSize(int widthDp, int heightDp) {
        ViewGroup.LayoutParams params = getLayoutParams();
        int w = AndroidUtilities.dp(widthDp), h = AndroidUtilities.dp(heightDp);
        // A view not yet given params gets plain ViewGroup params carrying the size.
        if (params == null) {
            setLayoutParams(new ViewGroup.LayoutParams(w, h));
        } else {
            params.width = w;
            params.height = h;
            // setLayoutParams is called even on the same object because it makes the view lay out
            // again. Editing the fields alone would not.
            setLayoutParams(params);
        }
    }

    public void showAvatar(String channelId, byte channelType) {
        showAvatar(channelId, channelType, null);
    }

    /** cacheKey, when given, versions the address so a changed avatar is fetched again. */
    public void showAvatar(String channelId, byte channelType, String cacheKey) {
        // Every type other than GROUP uses the user avatar address.
        String url = channelType == WKChannelType.GROUP ? WKApiConfig.getGroupAvatarUrl(channelId) : WKApiConfig.getAvatarUrl(channelId);
        GlideUtils.getInstance().showAvatarImg(getContext(), AvatarUrlVersion.withVersion(url, cacheKey), null, imageView);
    }

    public void showAvatar(WKChannel channel) {
        // A null channel loads nothing and leaves the current image in place.
        if (channel != null) showAvatar(channel.channelID, channel.channelType);
    }

    public void showMemberAvatar(WKChannelMember member) {
        // A member always shows as a personal avatar, versioned by its avatar cache key, so a
        // changed member avatar is fetched again.
        if (member != null) showAvatar(member.memberUID, WKChannelType.PERSONAL, member.memberAvatarCacheKey);
    }
}
