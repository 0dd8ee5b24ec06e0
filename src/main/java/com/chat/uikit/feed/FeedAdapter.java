/*
 * Binds feed items to rows: a publisher header, selectable body text with a collapse and expand
 * toggle, an image grid, a video card and a link row. Expansion is remembered per item id in
 * expandedIds, so it survives recycling and rebinds. Whether the toggle shows is decided after
 * layout by a ContentBinding stored as a tag on the content view. Both convert() and
 * onViewRecycled() clear the previous binding first, so a reused view never runs a stale check.
 * The more button forwards the item to an optional MoreListener.
 */
package com.chat.uikit.feed;

import android.content.Intent;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.OneShotPreDrawListener;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.act.WKWebViewActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.uikit.R;
import com.chat.uikit.social.SocialVideoCard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FeedAdapter extends BaseQuickAdapter<FeedItem, BaseViewHolder> {
    public interface MoreListener{void onMore(FeedItem item);}
    private MoreListener moreListener;
    /**
     * Ids of items the user has expanded; toggled by the expand label and read on every bind.
     */
    private final Set<Long> expandedIds=new HashSet<>();
    public void setMoreListener(MoreListener listener){this.moreListener=listener;}

    private static final int COLLAPSED_MAX_LINES = 6;

    public FeedAdapter() {
        super(R.layout.item_feed_layout);
    }

    @Override
    protected void convert(BaseViewHolder holder, FeedItem item) {
        // Set again on every bind so the lambda always holds the current item; with no listener
        // set, the button does nothing.
        holder.getView(R.id.feedMoreTv).setOnClickListener(v->{if(moreListener!=null)moreListener.onMore(item);});
        holder.setText(R.id.nameTv, TextUtils.isEmpty(item.publisher_name) ? "官方助手" : item.publisher_name);
        holder.setText(R.id.timeTv, item.created_at == null ? "" : item.created_at);

        ImageView avatarIv = holder.getView(R.id.avatarIv);
        avatarIv.setClipToOutline(true);
        if (!TextUtils.isEmpty(item.publisher_avatar)) {
            GlideUtils.getInstance().showImg(getContext(),
                    WKApiConfig.getShowUrl(item.publisher_avatar), avatarIv);
        } else {
            avatarIv.setImageResource(R.drawable.ic_feed_official_avatar);
        }

        TextView contentTv = holder.getView(R.id.contentTv);
        // Removes the listeners left by whatever item this reused view showed before, before new
        // ones are added.
        clearContentBinding(contentTv);
        contentTv.setTextIsSelectable(true);
        TextView expandTv = holder.getView(R.id.expandTv);
        // Hidden and unwired by default; only non-empty content wires it, and the binding decides
        // whether it shows.
        expandTv.setVisibility(View.GONE);
        expandTv.setOnClickListener(null);
        if (TextUtils.isEmpty(item.content)) {
            contentTv.setText(null);
            contentTv.setVisibility(View.GONE);
        } else {
            contentTv.setVisibility(View.VISIBLE);
            contentTv.setText(item.content);
            boolean expanded=expandedIds.contains(item.id);
            // Collapsed rows are capped at 6 lines with an ellipsis at the end; expanded rows have
            // no cap.
            contentTv.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_MAX_LINES);
            contentTv.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
            ContentBinding binding=new ContentBinding(contentTv,expandTv,expanded);
            contentTv.setTag(R.id.contentTv,binding);
            contentTv.addOnLayoutChangeListener(binding);
            contentTv.addOnAttachStateChangeListener(binding);
            // Runs the overflow check before the next draw; the layout and attach listeners
            // schedule it again when the text is re-laid or the view is reattached.
            binding.schedule();
            expandTv.setOnClickListener(v->{
                // Toggling rebinds the row through notifyItemChanged, which builds a new binding
                // with the new expanded flag; NO_POSITION means the holder is no longer bound, so
                // nothing is refreshed.
                if(expandedIds.contains(item.id))expandedIds.remove(item.id);else expandedIds.add(item.id);
                int pos=holder.getBindingAdapterPosition();
                if(pos!=RecyclerView.NO_POSITION)notifyItemChanged(pos);
            });
        }

        RecyclerView imagesRv = holder.getView(R.id.imagesRv);
        // The grid shows only when the media has not expired, there is no video, and there is at
        // least one image, so a post with a video shows only the video card.
        if (!SocialVideoCard.expired(item.media_status,item.media_expires_at)&&TextUtils.isEmpty(item.video_url)
                && item.imgs != null && !item.imgs.isEmpty()) {
            imagesRv.setVisibility(View.VISIBLE);
            imagesRv.setNestedScrollingEnabled(false);
            imagesRv.setLayoutManager(new GridLayoutManager(getContext(), 3));
            // A new image adapter is created on each bind and carries the media status and expiry,
            // so its preview can refuse expired media; it receives a copy of the list.
            FeedImageAdapter imageAdapter = new FeedImageAdapter(item.media_status, item.media_expires_at);
            imageAdapter.setNewInstance(new ArrayList<>(item.imgs));
            imagesRv.setAdapter(imageAdapter);
        } else {
            imagesRv.setVisibility(View.GONE);
            // Detaching the adapter stops a reused row from showing the previous item's images.
            imagesRv.setAdapter(null);
        }

        SocialVideoCard.bind(getContext(), holder, "资讯视频", item.video_url, item.cover_url,
                item.duration_ms, item.media_status, item.media_expires_at);

        View linkLayout = holder.getView(R.id.linkLayout);
        if (TextUtils.isEmpty(item.link_url)) {
            linkLayout.setVisibility(View.GONE);
        } else {
            linkLayout.setVisibility(View.VISIBLE);
            // Falls back to the raw URL when the link has no title.
            holder.setText(R.id.linkTv, TextUtils.isEmpty(item.link_title)
                    ? item.link_url : item.link_title);
            linkLayout.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), WKWebViewActivity.class);
                intent.putExtra("url", item.link_url);
                getContext().startActivity(intent);
            });
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // Drops the pending pre-draw check so a recycled view does not keep listeners for an item
        // it no longer shows.
        TextView content=holder.itemView.findViewById(R.id.contentTv);
        if(content!=null)clearContentBinding(content);
        super.onViewRecycled(holder);
    }

    /**
     * Acts only on a ContentBinding tag; a view without one is left unchanged.
     */
    private static void clearContentBinding(TextView content){
        Object previous=content.getTag(R.id.contentTv);
        if(previous instanceof ContentBinding){
            ContentBinding binding=(ContentBinding)previous;
            content.removeOnLayoutChangeListener(binding);
            content.removeOnAttachStateChangeListener(binding);
            if(binding.pending!=null)binding.pending.removeListener();
            content.setTag(R.id.contentTv,null);
        }
    }

    /**
     * Decides, once a layout exists, whether the text overflows the collapsed limit and so whether
     * the expand label shows; at most one pre-draw callback is pending at a time.
     */
    private static final class ContentBinding implements View.OnLayoutChangeListener,
            View.OnAttachStateChangeListener,Runnable{
        private final TextView content,expand;private final boolean expanded;
        private OneShotPreDrawListener pending;
        ContentBinding(TextView content,TextView expand,boolean expanded){this.content=content;this.expand=expand;this.expanded=expanded;}
        /**
         * A non-null pending means a callback is already queued, so repeated layout changes do not
         * stack listeners.
         */
        void schedule(){if(pending==null)pending=OneShotPreDrawListener.add(content,this);}
        @Override public void onLayoutChange(View v,int l,int t,int r,int b,int ol,int ot,int orr,int ob){schedule();}
        @Override public void onViewAttachedToWindow(View v){schedule();}
        /**
         * Cancelled on detach so no pre-draw listener is left behind; attaching again schedules a
         * new one.
         */
        @Override public void onViewDetachedFromWindow(View v){if(pending!=null)pending.removeListener();pending=null;}
        @Override public void run(){
            // A binding that is no longer stored on the view has been replaced by a rebind, and it
            // must not touch the expand label.
            pending=null;if(content.getTag(R.id.contentTv)!=this)return;
            Layout layout=content.getLayout();int lines=layout==null?0:layout.getLineCount();
            // Overflow means more than 6 lines, or an ellipsis on the last visible line; for
            // example, 4 lines with no ellipsis on line index 3 keep the label hidden. With no
            // layout yet, lines is 0 and nothing counts as overflow.
            boolean ellipsized=lines>COLLAPSED_MAX_LINES||(lines>0&&layout.getEllipsisCount(Math.min(lines,COLLAPSED_MAX_LINES)-1)>0);
            expand.setVisibility(expanded||ellipsized?View.VISIBLE:View.GONE);
            // Expanded rows always show the label with the collapse text; setText is skipped when
            // the label already matches.
            String label=expanded?"收起":"全文";if(!TextUtils.equals(expand.getText(),label))expand.setText(label);
        }
    }
}
