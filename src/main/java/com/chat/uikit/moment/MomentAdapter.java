/*
 * Binds one MomentItem per feed row: author, time, text, location, an image grid or video card, a
 * like line and a tappable comment block. Every tap is sent to the ActionListener given to the
 * constructor. convert runs on each bind and sets a value on every view it uses, in both the shown
 * and hidden branches, so a recycled row keeps nothing from its previous item. Image and video
 * display both depend on media_status and media_expires_at. Null fields fall back to empty text or
 * a default name.
 */
package com.chat.uikit.moment;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.WKApiConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.uikit.R;
import com.chat.uikit.feed.FeedImageAdapter;
import com.chat.uikit.social.SocialMediaPolicy;
import com.chat.uikit.social.SocialVideoCard;

import java.util.ArrayList;
import java.util.List;

public class MomentAdapter extends BaseQuickAdapter<MomentItem, BaseViewHolder> {

    /**
     * Row tap callbacks. Each receives the bound item; onReply also gets the tapped comment, and
     * onMore gets the tapped view so a menu can anchor to it.
     */
    public interface ActionListener {
        void onOpen(MomentItem item);

        void onLike(MomentItem item);

        void onComment(MomentItem item);

        void onReply(MomentItem item, MomentItem.Comment comment);

        void onDelete(MomentItem item);

        void onMore(View anchor, MomentItem item);
    }

    /**
     * Called from click handlers with no null check, so it must be non-null before any tap.
     */
    private final ActionListener listener;

    public MomentAdapter(ActionListener listener) {
        super(R.layout.item_moment_layout);
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, MomentItem item) {
        // The same default name is used when the author is missing or has an empty name; the
        // comment loop below does the same.
        String displayName = item.author != null && !TextUtils.isEmpty(item.author.name) ? item.author.name : "联结用户";
        holder.setText(R.id.nameTv, displayName);
        holder.setText(R.id.timeTv, safe(item.created_at));
        holder.setText(R.id.contentTv, safe(item.content));
        // Text goes through safe so null never reaches setText, and the view is hidden when the
        // text is null or empty.
        holder.setGone(R.id.contentTv, TextUtils.isEmpty(item.content));
        holder.setText(R.id.locationTv, safe(item.location_name));
        holder.setGone(R.id.locationTv, TextUtils.isEmpty(item.location_name));

        ImageView avatarIv = holder.getView(R.id.avatarIv);
        // Built only when the author has a non-empty avatar, and otherwise empty. showAvatarImg is
        // still called for every row either way.
        String avatarUrl = item.author != null && !TextUtils.isEmpty(item.author.avatar) ? WKApiConfig.getShowUrl(item.author.avatar) : "";
        GlideUtils.getInstance().showAvatarImg(getContext(), avatarUrl, "", avatarIv);

        RecyclerView imagesRv = holder.getView(R.id.imagesRv);
        // The grid is shown only when the media is not expired, media_type is 1 and there is at
        // least one URL. Any other case takes the else branch.
        boolean mediaExpired = SocialVideoCard.expired(item.media_status, item.media_expires_at);
        if (!mediaExpired && item.media_type == 1 && item.media_urls != null && !item.media_urls.isEmpty()) {
            imagesRv.setVisibility(View.VISIBLE);
            // Nested scrolling is turned off so the inner grid does not scroll on its own inside
            // the feed.
            imagesRv.setNestedScrollingEnabled(false);
            // A new three-column layout and a new adapter are made on each bind. The URL list is
            // copied, so later changes to item.media_urls do not change the grid's data.
            imagesRv.setLayoutManager(new GridLayoutManager(getContext(), 3));
            FeedImageAdapter imageAdapter = new FeedImageAdapter(item.media_status, item.media_expires_at);
            imageAdapter.setNewInstance(new ArrayList<>(item.media_urls));
            imagesRv.setAdapter(imageAdapter);
        } else {
            imagesRv.setVisibility(View.GONE);
            // Clearing the adapter stops a recycled row from still showing the previous item's
            // images.
            imagesRv.setAdapter(null);
        }

        // Only for media_type 2 is the first URL passed as a fallback; otherwise the fallback is
        // empty. SocialMediaPolicy.videoPath chooses between it and video_url.
        String legacyVideo = item.media_type == 2 && item.media_urls != null && !item.media_urls.isEmpty() ? item.media_urls.get(0) : "";
        SocialVideoCard.bind(
                getContext(),
                holder,
                "朋友圈视频",
                SocialMediaPolicy.videoPath(item.video_url, legacyVideo),
                item.cover_url,
                item.duration_ms,
                item.media_status,
                item.media_expires_at
        );

        // Null likes and empty names are skipped. For example, names A, null and B give "♥  A、B";
        // if none remain, the line is hidden.
        List<String> likeNames = new ArrayList<>();
        if (item.likes != null) {
            for (MomentItem.Like like : item.likes) {
                if (like != null && !TextUtils.isEmpty(like.name)) {
                    likeNames.add(like.name);
                }
            }
        }
        holder.setText(R.id.likesTv, likeNames.isEmpty() ? "" : "♥  " + TextUtils.join("、", likeNames));
        holder.setGone(R.id.likesTv, likeNames.isEmpty());

        // One spannable line is built for each non-null comment. A ClickableSpan covers the whole
        // "author reply-name：content" text, so tapping anywhere on a line replies to that comment.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (item.comments != null) {
            for (MomentItem.Comment comment : item.comments) {
                if (comment == null) {
                    continue;
                }
                String authorName = comment.author != null && !TextUtils.isEmpty(comment.author.name) ? comment.author.name : "联结用户";
                String replyName = TextUtils.isEmpty(comment.reply_name) ? "" : " 回复 " + comment.reply_name;
                // A newline goes only between entries, so the text has no leading or trailing
                // blank line.
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                // Example: with first comment "Ann：hi", the span covers 0 to 6, the newline sits
                // at 6, and the second comment starts at 7.
                int start = builder.length();
                builder.append(authorName).append(replyName).append("：").append(safe(comment.content));
                int end = builder.length();
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text added at either edge, such as the next
                // newline, outside this comment's span.
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onReply(item, comment);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        TextView commentsTv = holder.getView(R.id.commentsTv);
        commentsTv.setText(builder);
        // ClickableSpan only gets taps with LinkMovementMethod, so it is set only when there is
        // text.
        commentsTv.setMovementMethod(builder.length() == 0 ? null : LinkMovementMethod.getInstance());
        commentsTv.setHighlightColor(0x22397CF4);
        commentsTv.setVisibility(builder.length() == 0 ? View.GONE : View.VISIBLE);

        holder.setText(R.id.likeTv, item.liked_by_me ? "已点赞" : "点赞");
        holder.setTextColor(R.id.likeTv, getContext().getColor(item.liked_by_me ? R.color.colorAccent : R.color.color999));
        holder.setGone(R.id.deleteTv, !item.can_delete);
        // The visibility label is shown only on deletable items and only when visibility is
        // non-zero.
        holder.setGone(R.id.visibilityTv, !item.can_delete || item.visibility == 0);
        holder.setText(R.id.visibilityTv, visibilityLabel(item.visibility));

        // Listeners are set again on every bind so each lambda captures the current item and not a
        // recycled row's old one.
        holder.getView(R.id.likeTv).setOnClickListener(v -> listener.onLike(item));
        holder.getView(R.id.commentTv).setOnClickListener(v -> listener.onComment(item));
        holder.getView(R.id.deleteTv).setOnClickListener(v -> listener.onDelete(item));
        holder.getView(R.id.moreTv).setOnClickListener(v -> listener.onMore(v, item));
        holder.getView(R.id.momentItemRoot).setOnClickListener(v -> listener.onOpen(item));
    }

    /**
     * Visibility values 1, 2 and 3 get their own labels. Every other value, including 0, gets the
     * last label.
     */
    private String visibilityLabel(int visibility) {
        if (visibility == 1) {
            return "仅自己可见";
        }
        if (visibility == 2) {
            return "部分朋友可见";
        }
        if (visibility == 3) {
            return "不给部分朋友看";
        }
        return "朋友可见";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
