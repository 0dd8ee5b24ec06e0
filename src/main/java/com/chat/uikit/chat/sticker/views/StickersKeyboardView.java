/*
 * Keyboard panel whose ViewPager2 pages through an emoji page, a custom sticker page and one
 * StickerFragment per sticker category, with a horizontal title strip listing the categories. The
 * category list comes from StickerManager's cached list or, when none is cached, from the
 * presenter's onGetCategories; both paths go through updateViewpager, which rebuilds the page list
 * while reusing fragments per category. Pages and titles are offset by two: page n at 2 or above
 * matches title n - 2, while pages 0 and 1 select the emoji and like tabs. A
 * sticker_category_updated endpoint handler refreshes titles and pages from the cached list. The
 * context must be a ChatActivity.
 */
package com.chat.uikit.chat.sticker.views;

import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.collection.ArraySet;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.viewpager2.widget.ViewPager2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chat.base.emoji.EmojiFragment;
import com.chat.base.endpoint.EndpointHandler;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.ui.Theme;
import com.chat.base.ui.components.FilterImageView;
import com.chat.base.utils.AndroidUtilities;
import com.chat.base.utils.WKLogUtils;
import com.chat.uikit.R;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.sticker.CustomStickerFragment;
import com.chat.uikit.chat.sticker.StickerFragment;
import com.chat.uikit.chat.sticker.StickerManager;
import com.chat.uikit.chat.sticker.StickerStoreActivity;
import com.chat.uikit.chat.sticker.adapter.SFragmentStateAdapter;
import com.chat.uikit.chat.sticker.adapter.StickerTitleAdapter;
import com.chat.uikit.chat.sticker.entity.StickerDetail;
import com.chat.uikit.chat.sticker.entity.StoreEntity;
import com.chat.uikit.chat.sticker.service.StickerContract;
import com.chat.uikit.chat.sticker.service.StickerPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telegram.ui.Components.RLottieImageView;

public class StickersKeyboardView extends FrameLayout implements StickerContract.IStickerView {

    RecyclerView titleRecycleView;
    ViewPager2 viewPager;
    StickerContract.IStickerPresenter presenter;
    StickerTitleAdapter stickerTitleAdapter;
    /**
     * Category list behind the title strip; it is checked for emptiness before the title highlight
     * is moved.
     */
    ArrayList<StoreEntity> titleData;
    /**
     * Current pager pages; the first two are the emoji and custom sticker fragments, and
     * updateViewpager keeps them as the head of every rebuilt list.
     */
    List<Fragment> stickerFragments;
    /**
     * Category fragments keyed by category, so a rebuild reuses the same fragment for a category
     * that is still listed.
     */
    Map<String, StickerFragment> stickerFragmentMap;
    SFragmentStateAdapter stickerFragmentsAdapter;

    public StickersKeyboardView(Context context) {
        super(context);

       // The cast throws ClassCastException for any other context; the activity also serves as the
       // fragment host and lifecycle owner below.
       final ChatActivity chatActivity = (ChatActivity) context;
        presenter = new StickerPresenter(this);

        View inflate = LayoutInflater.from(chatActivity).inflate(R.layout.frag_sticker_layout, null);
        AppCompatImageView deleteIv = inflate.findViewById(R.id.deleteIv);
        AppCompatImageView addIv = inflate.findViewById(R.id.addBtnIv);
        Theme.setColorFilter(chatActivity, addIv, R.color.popupTextColor);
        Theme.setColorFilter(chatActivity, deleteIv, R.color.popupTextColor);

        viewPager = inflate.findViewById(R.id.stickVP);
        FilterImageView ivDefaultEmoji = inflate.findViewById(R.id.ivDefaultEmoji);
        LinearLayout llyDefault = inflate.findViewById(R.id.llyDefaultEmoji);
        LinearLayout llyLike =  inflate.findViewById(R.id.llyLike);

        stickerFragments = new ArrayList<>();
        stickerFragmentMap = new ArrayMap<>();

        EmojiFragment emojiFragment = new EmojiFragment();
        emojiFragment.setDeleteIvDismiss(GONE);
        emojiFragment.setOnEmojiClick(emojiName -> {
            EndpointManager.getInstance().invoke("emoji_click", emojiName);
        });

        // Order matters: index 0 is emoji and 1 is custom stickers, which the page-change switch
        // and the offset of two rely on.
        stickerFragments.add(emojiFragment);
        stickerFragments.add(new CustomStickerFragment());
        RLottieImageView likeImage = inflate.findViewById(R.id.ivLikeEmoji);

        // Loads the like animation from a raw resource as a bitmap at 30 dp; tapping it opens page
        // 1.
        StickerManager.getInstance().bindLottieAsBitmap(context, likeImage, R.raw.like, "like", AndroidUtilities.dp(30));

        stickerFragmentsAdapter = new SFragmentStateAdapter(chatActivity, stickerFragments);
        viewPager.setAdapter(stickerFragmentsAdapter);
        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);

        titleRecycleView = inflate.findViewById(R.id.stickTitlesList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(chatActivity, RecyclerView.HORIZONTAL, false);
        titleRecycleView.setLayoutManager(linearLayoutManager);

        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(titleRecycleView);

        // Null means the categories were never loaded; then the adapter gets an empty list and the
        // presenter fetches them, answering in onGetCategories.
        titleData = StickerManager.getInstance().getTitleListRef();

        if (titleData == null) {
            titleData = new ArrayList<>();
            presenter.getCategoryList();
        } else {
            updateViewpager(titleData);
        }
        stickerTitleAdapter = new StickerTitleAdapter(titleData);
        titleRecycleView.setAdapter(stickerTitleAdapter);
        stickerTitleAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // Title 0 maps to page 2, after the emoji and custom sticker pages.
                viewPager.setCurrentItem(position + 2);

                // While categories are still loading the list is empty and the title index is left
                // as it is.
                if (!titleData.isEmpty()) {
                    updateTitleItem(position);
                }
            }
        });
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

            }

            @Override
            public void onPageSelected(int position) {
                // The first two pages pass -2 and -1, moving the title index off every category
                // and skipping the scroll; e.g. page 4 selects title 2.
                switch (position) {
                    case 0:
                        deleteIv.setVisibility(VISIBLE);
                        deleteIv.setImageResource(R.mipmap.passcode_delete);
                        llyDefault.setSelected(true);
                        llyLike.setSelected(false);

                        updateTitleItem(-2);
                        break;
                    case 1:
                        llyDefault.setSelected(false);
                        llyLike.setSelected(true);
                        deleteIv.setVisibility(GONE);
                        updateTitleItem(-1);
                        break;
                    default:
                        llyDefault.setSelected(false);
                        llyLike.setSelected(false);
                        deleteIv.setVisibility(GONE);

                        if (!titleData.isEmpty()) {
                            updateTitleItem(position - 2);
                        }
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

            }
        });

        ivDefaultEmoji.setOnClickListener(v -> viewPager.setCurrentItem(0));
        likeImage.setOnClickListener(v -> viewPager.setCurrentItem(1));
        // Delete acts only on the emoji page, where it sends emoji_click with an empty string; the
        // button is hidden on the other pages.
        deleteIv.setOnClickListener(v -> {
            int currentItem = viewPager.getCurrentItem();

            if (currentItem == 0) {
                EndpointManager.getInstance().invoke("emoji_click", "");
            }
        });
        addIv.setOnClickListener(v -> {
            getContext().startActivity(new Intent(getContext(), StickerStoreActivity.class));
        });
        // The inflated layout becomes this frame's only child.
        addView(inflate);

        // Ignores its argument and rereads the cached list from StickerManager; a null list
        // changes nothing.
        EndpointManager.getInstance().setMethod("sticker_category_updated", new EndpointHandler() {
            @Override
            public Object invoke(Object object) {
                WKLogUtils.e("dbg ---sticker_category_updated---- 收到更新的消息");
                ArrayList<StoreEntity> storeEntities = StickerManager.getInstance().getTitleListRef();
                if (storeEntities != null) {
                    stickerTitleAdapter.setNewInstance(storeEntities);
                    updateViewpager(storeEntities);
                }
                return null;
            }
        });
        // The handler holds this view, so it goes when the chat screen closes.
        chatActivity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                EndpointManager.getInstance().remove("sticker_category_updated");
            }
        });
    }

    /**
     * Stores the new index, redraws the new and the previous title item, and scrolls only when the
     * index is a real title (0 or more).
     */
    private void updateTitleItem(int position) {
        int preIndex = stickerTitleAdapter.getCurrentIndex();

        WKLogUtils.d("dbg -------updateTitleItem " +  preIndex + "---" + position);
        stickerTitleAdapter.setCurrentIndex(position);
        stickerTitleAdapter.notifyItemChanged(position);
        stickerTitleAdapter.notifyItemChanged(preIndex);

        if (position > -1) {
            titleRecycleView.scrollToPosition(position);
        }
    }

    @Override
    public void onGetCategories(List<StoreEntity> list) {
        WKLogUtils.d("dbg ---onGetCategories    - ");
        // The cast requires the presenter to pass an ArrayList; titleData then points at the new
        // list.
        titleData = (ArrayList<StoreEntity>) list;
        stickerTitleAdapter.setNewInstance(titleData);
        updateViewpager(list);
    }

    /**
     * Builds a fresh page list from the two head pages followed by one fragment per non-null entry
     * in list order, creating fragments only for categories not yet cached. E.g. cache {a, b, c}
     * and list [a, c] give pages [emoji, custom, a, c], and b leaves the cache.
     */
    private void updateViewpager(List<StoreEntity> list) {
        Set<String> titleCategorySet = new ArraySet<>();

        // Copied into a new list because subList is a view of stickerFragments, which is replaced
        // below.
        List<Fragment> header = stickerFragments.subList(0, 2);
        List<Fragment> newData = new ArrayList<>(header);

        for (int i = 0; i < list.size(); i++) {
            StoreEntity storeEntity = list.get(i);

            if (storeEntity != null) {
                String category = storeEntity.category;
                StickerFragment stickerFragment = stickerFragmentMap.get(category);

                if (stickerFragment == null) {
                    stickerFragment = StickerFragment.newInstance(category);
                    stickerFragmentMap.put(category, stickerFragment);
                }

                newData.add(stickerFragment);
                titleCategorySet.add(category);
            }
        }

        // 清除已经被移除出标题栏的fragment
        Set<String> categorySet = new ArraySet<>(stickerFragmentMap.keySet());
        // Pruning runs only when the cache and the title list hold different numbers of
        // categories.
        if (categorySet.size() != titleCategorySet.size()) {
            categorySet.removeAll(titleCategorySet);

            if (categorySet.size() > 0) {
                for (String cat : categorySet) {
                    stickerFragmentMap.remove(cat);
                }
            }
        }

        // The adapter and the field are swapped together on the UI thread, whichever thread called
        // updateViewpager.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                stickerFragmentsAdapter.setFragmentList(newData);
                stickerFragments = newData;
            }
        });
    }

    /**
     * This view reacts only to the category list; the other presenter callbacks are left empty.
     */
    @Override
    public void onGetStories(List<StoreEntity> list) {

    }

    @Override
    public void onStickerDetail(String category, StickerDetail stickerDetail) {

    }

    @Override
    public void onAdd(String category) {

    }

    @Override
    public void onRemove(String category) {

    }
}
