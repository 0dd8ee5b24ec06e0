/*
 * Shows the stickers of one category in a five-column keyboard grid and publishes a tapped sticker
 * through the endpoint "sticker_click". The category travels in the fragment's arguments, and
 * onViewCreated asks StickerPresenter for that category's detail. onStickerDetail binds the
 * stickers at once when the fragment is visible. Otherwise it keeps them in stickerList, and
 * onResume binds and clears them.
 */
package com.chat.uikit.chat.sticker;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chat.base.base.WKBaseFragment;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.AndroidUtilities;
import com.chat.base.utils.WKLogUtils;
import com.chat.uikit.chat.sticker.adapter.StickerKeyboardAdapter;
import com.chat.uikit.chat.sticker.entity.Sticker;
import com.chat.uikit.chat.sticker.entity.StickerDetail;
import com.chat.uikit.chat.sticker.entity.StoreEntity;
import com.chat.uikit.chat.sticker.service.StickerContract;
import com.chat.uikit.chat.sticker.service.StickerPresenter;
import com.chat.uikit.databinding.FragStickerKeyboardBinding;

import java.util.List;

/**
 * 表情
 */
public class StickerFragment extends WKBaseFragment<FragStickerKeyboardBinding> implements StickerContract.IStickerView{
    private StickerKeyboardAdapter adapter;
    private StickerContract.IStickerPresenter presenter;
    /**
     * Argument key for the category, read back by getCategory.
     */
    private static final String ARG_CATEGORY = "sticker_category";

    public static StickerFragment newInstance(String category) {
        return new StickerFragment(category);
    }

    public StickerFragment(){}
    /**
     * The category goes into the arguments Bundle instead of a field, because the framework keeps
     * arguments when it recreates the fragment through the no-argument constructor.
     */
    public  StickerFragment(String category) {
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        setArguments(args);
    }

    @Override
    protected FragStickerKeyboardBinding getViewBinding() {
        return FragStickerKeyboardBinding.inflate(getLayoutInflater());
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return super.getDefaultViewModelCreationExtras();
    }


    @Override
    protected void initView() {
        // Cell width is a fifth of the screen width minus 100 px, rounded up. On a 1080 px screen
        // that is ceil(980/5) = 196.
        int itemW = (int) Math.ceil((AndroidUtilities.getScreenWidth()-100)/5f);
        adapter = new StickerKeyboardAdapter(itemW);
        wkVBinding.recyclerView.setLayoutManager(new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
        wkVBinding.recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new StickerPresenter(this);
        // An empty category skips the request and leaves the grid empty.
        if (!TextUtils.isEmpty(getCategory())) {
            presenter.getStickerDetail(getCategory());
        }
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                List<?> list = adapter.getData();
                Sticker sticker = (Sticker) list.get(position);
                WKLogUtils.e("devtag -StickerKeyboardAdapter---onItemChildClick-  "+ sticker.path);
                // 发送表情
                EndpointManager.getInstance().invoke("sticker_click", sticker);
            }
        });
    }
    /**
     * Stickers received while hidden; non-null only until the next onResume.
     */
    List<Sticker> stickerList;

    /**
     * Returns an empty string, never null, when there are no arguments or no category was set.
     */
    public String getCategory(){
        Bundle args = getArguments();
        if (args!=null) {
            return args.getString(ARG_CATEGORY, "");
        }
        return "";

    }

    @Override
    public void onGetCategories(List<StoreEntity> result) {

    }

    @Override
    public void onGetStories(List<StoreEntity> result) {

    }

    @Override
    public void onStickerDetail(String category, StickerDetail detail) {
        // Results for another category, or with an empty category, a null detail or null stickers,
        // are ignored. The category check keeps each fragment to its own results.
        if (!TextUtils.isEmpty(category) &&TextUtils.equals(category,getCategory()) && detail!=null && detail.stickers!=null) {
            if (isVisible()) {
                adapter.setNewInstance(detail.stickers);
            }
            else {
                stickerList = detail.stickers;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stickerList!= null) {
            adapter.setNewInstance(stickerList);
            // Cleared after binding so later resumes do not rebind the same list.
            stickerList = null;
        }

    }

    @Override
    public void onAdd(String category) {

    }

    @Override
    public void onRemove(String category) {

    }
}
