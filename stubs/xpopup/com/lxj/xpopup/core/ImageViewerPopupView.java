// Stand-in for the unserved XPopup library (com.lxj.xpopup): only the members this project calls.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lxj.xpopup.interfaces.OnImageViewerLongPressListener;
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener;
import com.lxj.xpopup.interfaces.XPopupImageLoader;
import com.lxj.xpopup.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

/** Full-screen pager over the images; each page comes from the image loader. */
public class ImageViewerPopupView extends BasePopupView {
    public OnImageViewerLongPressListener longPressListener;
    private final List<Object> urls;
    private final XPopupImageLoader imageLoader;

    public ImageViewerPopupView(Context context, List<?> urls, int position,
                                OnSrcViewUpdateListener srcViewUpdateListener, XPopupImageLoader imageLoader) {
        super(context);
        this.urls = new ArrayList<>(urls);
        this.imageLoader = imageLoader;
        setBackgroundColor(Color.BLACK);
        // Only the black background and the pager are built here, while XPopup's image viewer also
        // shows a page indicator and a save button by default.
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return ImageViewerPopupView.this.urls.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int pos) {
                FrameLayout page = new FrameLayout(container.getContext());
                ProgressBar progress = new ProgressBar(container.getContext());
                PhotoView snapshot = new PhotoView(container.getContext());
                View content = ImageViewerPopupView.this.imageLoader.loadImage(pos, ImageViewerPopupView.this.urls.get(pos),
                        ImageViewerPopupView.this, snapshot, progress);
                page.addView(content, new FrameLayout.LayoutParams(-1, -1));
                page.addView(progress, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int pos, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                if (srcViewUpdateListener != null) srcViewUpdateListener.onSrcViewUpdate(ImageViewerPopupView.this, pos);
            }
        });
        pager.setCurrentItem(Math.max(0, Math.min(position, this.urls.size() - 1)), false);
        addView(pager, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    protected int getPopupWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected int getPopupHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
