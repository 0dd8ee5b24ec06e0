/*
 * Runs the category requests of StickerService through WKBaseModel.request and forwards each
 * success to the view it was built with. Add and remove report only the category they were given,
 * not server data. Failures never reach the view; the shared Listener shows the message as a
 * toast.
 */
package com.chat.uikit.chat.sticker.service;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.chat.sticker.entity.StickerDetail;
import com.chat.uikit.chat.sticker.entity.StoreEntity;

import java.util.ArrayList;
import java.util.List;

/** Loads categories and their stickers, and adds or removes a category for the user. */
public class StickerPresenter extends WKBaseModel implements StickerContract.IStickerPresenter {
    private final StickerContract.IStickerView view;

    public StickerPresenter(StickerContract.IStickerView view) {
        this.view = view;
    }

    private StickerService service() {
        return createService(StickerService.class);
    }

    @Override
    public void getCategoryList() {
        request(service().getUserCategories(), new Listener<List<StoreEntity>>() {
            @Override
            public void onSuccess(List<StoreEntity> result) {
                // Copied into a new ArrayList even when it is non-null, which keeps
                // StickerManager's cast to ArrayList valid. A null result becomes an empty list.
                view.onGetCategories(result == null ? new ArrayList<>() : new ArrayList<>(result));
            }
        });
    }

    /** The whole store, each category marked added or not. */
    public void getStoreList() {
        request(service().getStore(), new Listener<List<StoreEntity>>() {
            @Override
            public void onSuccess(List<StoreEntity> result) {
                // Unlike the category list, a non-null result is passed on as it is; only null is
                // replaced with an empty list.
                view.onGetStories(result == null ? new ArrayList<>() : result);
            }
        });
    }

    @Override
    public void getStickerDetail(String category) {
        request(service().getStickerDetail(category), new Listener<StickerDetail>() {
            @Override
            public void onSuccess(StickerDetail result) {
                // The requested category is passed back, so the view knows which detail arrived
                // even when result is null.
                view.onStickerDetail(category, result);
            }
        });
    }

    @Override
    public void addByCategory(String category) {
        request(service().addCategory(category), new Listener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                // The category comes from the caller, so the view can update that entry without a
                // reload.
                view.onAdd(category);
            }
        });
    }

    @Override
    public void removeByCategory(String category) {
        request(service().removeCategory(category), new Listener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                view.onRemove(category);
            }
        });
    }

    /** A failed request tells the user and leaves the view as it was. */
    abstract static class Listener<T> implements IRequestResultListener<T> {
        @Override
        public void onFail(int code, String msg) {
            // Subclasses implement only onSuccess; every failure shows the server's msg as a
            // toast.
            WKToastUtils.getInstance().showToast(msg);
        }
    }
}
