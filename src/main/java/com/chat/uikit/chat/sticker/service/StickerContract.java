/*
 * Groups the view and presenter interfaces of the sticker screens. A presenter is built with its
 * view and reports each successful request back through the matching on-method. IStickerView is
 * implemented both by StickerManager's category listener and by the store screen, each filling in
 * only the callbacks it uses.
 */
package com.chat.uikit.chat.sticker.service;

import com.chat.uikit.chat.sticker.entity.Sticker;
import com.chat.uikit.chat.sticker.entity.StickerDetail;
import com.chat.uikit.chat.sticker.entity.StoreEntity;

import java.util.ArrayList;
import java.util.List;

/** Views and presenters of the sticker keyboard, store and custom stickers. */
public class StickerContract {
    public interface IStickerView {
        /** The user's categories (an ArrayList). */
        void onGetCategories(List<StoreEntity> list);

        /** The store's categories. */
        void onGetStories(List<StoreEntity> list);

        /**
         * category is the one that was requested, passed back alongside its detail.
         */
        void onStickerDetail(String category, StickerDetail stickerDetail);

        /**
         * Called after the server accepted the change, with the category the caller passed in.
         */
        void onAdd(String category);

        void onRemove(String category);
    }

    public interface IStickerPresenter {
        void getCategoryList();

        void getStickerDetail(String category);

        void addByCategory(String category);

        void removeByCategory(String category);
    }

    public interface ICustomStickerView {
        void onGetCustomStickers(ArrayList<Sticker> list);

        void onAddCustomSticker();

        void onRemoveCustomSticker();
    }

    public interface ICustomStickerPresenter {
        void getCustomStickers();

        void addCustomSticker(Sticker sticker);

        void removeCustomSticker(String[] paths);

        void add2TopCustomSticker(String[] paths);
    }
}
