/*
 * Bottom popup that shows one sticker category: when built with a non-empty category it asks a
 * StickerPresenter for that category's detail, and the presenter's callbacks fill a five-column
 * grid, the title and an add/remove button. The button's colour, label and click action flip
 * between add and remove whenever onAdd or onRemove reports back, and both of those also invoke
 * the sticker_category_load endpoint with a null argument. Separately, a window-insets listener on
 * the root layout sets its height and bottom padding from the navigation bar inset, and onShow
 * requests the insets again.
 */
package com.chat.uikit.chat.sticker.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.AndroidUtilities;
import com.chat.base.utils.WKLogUtils;
import com.chat.uikit.R;
import com.chat.uikit.chat.sticker.adapter.StickerKeyboardAdapter;
import com.chat.uikit.chat.sticker.entity.Sticker;
import com.chat.uikit.chat.sticker.entity.StickerDetail;
import com.chat.uikit.chat.sticker.entity.StoreEntity;
import com.chat.uikit.chat.sticker.service.StickerContract;
import com.chat.uikit.chat.sticker.service.StickerPresenter;
import com.lxj.xpopup.core.BottomPopupView;

import java.util.List;

public class StickerPopupView extends BottomPopupView implements StickerContract.IStickerView {

    RecyclerView recyclerView;
    StickerKeyboardAdapter stickerAdapter;
    ImageView imgClose;
    Button button;
    TextView tvTitle;
    ImageView imgShare;
    int count;
    /**
     * Created only when a non-empty category is passed; the one-argument constructor leaves it
     * null.
     */
    private StickerContract.IStickerPresenter presenter;
    private String category;
    /**
     * Base height in dp; increaseLayoutHeight converts it to pixels and adds the bar height each
     * time, so repeated inset passes recompute from this base instead of stacking.
     */
    private int originalHeight = 450;
    private View rootLayout;

    public StickerPopupView(Context context) {
        super(context);
    }

    public StickerPopupView(Context context, String category) {
        super(context);
        this.category = category;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.pop_sticker_layout;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        rootLayout = findViewById(R.id.rootLayout);

        // Runs after rootLayout is found, since the inset callback resizes rootLayout and skips
        // the change while it is null.
        setupNavigationBarPadding();

        recyclerView = findViewById(R.id.rcyStickerPop);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));

        // Cell width is the screen width minus 60, split over five columns and rounded up; e.g. a
        // 1080-wide screen gives ceil(1020 / 5) = 204.
        int itemW = (int) Math.ceil((AndroidUtilities.getScreenWidth() - 60) / 5f);

        stickerAdapter = new StickerKeyboardAdapter(itemW);
        // With no category, no presenter is made and no detail is requested, so the grid keeps no
        // adapter.
        if (!TextUtils.isEmpty(category)) {
            presenter = new StickerPresenter(this);
            presenter.getStickerDetail(category);
        }

        imgShare = findViewById(R.id.ivShare);

        imgClose = findViewById(R.id.ivClose);
        imgClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StickerPopupView.this.dismiss();
            }
        });

        button = findViewById(R.id.btnAdd);

        tvTitle = findViewById(R.id.tvTitle);
    }

    @Override
    public void onGetCategories(List<StoreEntity> list) {

    }

    @Override
    public void onGetStories(List<StoreEntity> list) {

    }

    @Override
    public void onStickerDetail(String category, StickerDetail stickerDetail) {
        List<Sticker> stickers = stickerDetail.stickers;
        // The adapter is attached only when the detail has stickers; a null or empty list leaves
        // the grid as it was, while the title and button are still filled.
        if (stickers != null && stickers.size() > 0) {
            stickerAdapter.setNewInstance(stickers);
            recyclerView.setAdapter(stickerAdapter);
        }

        tvTitle.setText(stickerDetail.title);
        // Kept so onAdd and onRemove can rebuild the button label with the same sticker count.
        count = stickerDetail.num;
        // An already-added category gets the reminder colour and a click that removes it;
        // otherwise the accent colour and a click that adds it.
        if (stickerDetail.added) {
            button.setBackgroundColor(getResources().getColor(R.color.reminderColor));
            button.setText(getResources().getString(R.string.remove_num_sticker, count));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.removeByCategory(category);
                }
            });
        } else {
            button.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            button.setText(getResources().getString(R.string.add_num_sticker, count));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.addByCategory(category);
                }
            });
        }

    }

    @Override
    public void onAdd(String category) {
        // The label reuses the count saved from the last detail, and the click is rewired so the
        // next tap removes the category just added.
        EndpointManager.getInstance().invoke("sticker_category_load", null);
        button.setBackgroundColor(getResources().getColor(R.color.reminderColor));
        button.setText(getResources().getString(R.string.remove_num_sticker, count));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.removeByCategory(category);
            }
        });
    }

    @Override
    public void onRemove(String category) {
        // Mirror of onAdd: back to the accent colour, the add label and a click that adds the
        // category again.
        EndpointManager.getInstance().invoke("sticker_category_load", null);
        button.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        button.setText(getResources().getString(R.string.add_num_sticker, count));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.addByCategory(category);
            }
        });
    }

    private void setupNavigationBarPadding() {
        View rootView = getPopupView();

        // A zero navigation-bar inset leaves height and padding untouched; the insets are returned
        // as received, so they are not consumed.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            int navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

            if (navigationBarHeight > 0) {
                increaseLayoutHeight(navigationBarHeight);
                setupPadding(navigationBarHeight);
            }
            return insets;
        });

        // Requests a first inset pass right away; onShow requests another when the popup is shown.
        androidx.core.view.ViewCompat.requestApplyInsets(rootView);
    }

    private void increaseLayoutHeight(int navigationBarHeight) {
        if (rootLayout != null) {
            ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
            int originalHeightPx = AndroidUtilities.dp(originalHeight);
            // E.g. 450 dp at density 2 is 900 px, and a 96 px navigation bar makes the height 996
            // px.
            params.height = originalHeightPx + navigationBarHeight;
            rootLayout.setLayoutParams(params);
            WKLogUtils.d("StickerPopupView", "Height adjusted from " + originalHeightPx + " to " + params.height + " (navBar: " + navigationBarHeight + ")");
        }
    }

    private void setupPadding(int navigationBarHeight) {
        if (rootLayout != null) {
            // Only the bottom padding changes, set to the bar height; the other three sides keep
            // their values.
            rootLayout.setPadding(
                    rootLayout.getPaddingLeft(),
                    rootLayout.getPaddingTop(),
                    rootLayout.getPaddingRight(),
                    navigationBarHeight
            );
        }
    }

    /**
     * Looks up the same view held in rootLayout; it is the target of the inset listener.
     */
    private View getPopupView() {
        return findViewById(R.id.rootLayout);
    }

    @Override
    protected void onShow() {
        super.onShow();
        androidx.core.view.ViewCompat.requestApplyInsets(getPopupView());
    }
}
