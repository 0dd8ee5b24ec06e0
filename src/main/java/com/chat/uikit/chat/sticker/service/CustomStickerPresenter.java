/*
 * Wraps the custom-sticker endpoints of StickerService and reports each success to the one view it
 * was built with. Loading builds the list the grid shows and stores it in StickerManager before
 * notifying the view, so the view can read it from there. Failures only produce a toast, through
 * StickerPresenter.Listener.
 */
package com.chat.uikit.chat.sticker.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.chat.sticker.StickerManager;
import com.chat.uikit.chat.sticker.entity.Sticker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's custom stickers on the server. The list handed on starts with the grid's add cell
 * (item type 0) and is kept by StickerManager.
 */
public class CustomStickerPresenter extends WKBaseModel implements StickerContract.ICustomStickerPresenter {
    private final StickerContract.ICustomStickerView view;

    public CustomStickerPresenter(StickerContract.ICustomStickerView view) {
        this.view = view;
    }

    private StickerService service() {
        // A service is obtained from WKBaseModel.createService for every request.
        return createService(StickerService.class);
    }

    @Override
    public void getCustomStickers() {
        request(service().getCustomStickers(), new StickerPresenter.Listener<List<Sticker>>() {
            @Override
            public void onSuccess(List<Sticker> result) {
                // Each load builds a new list. The add cell (itemType 0, no path) comes first,
                // then the server's stickers in order. A null result gives a list holding only the
                // add cell.
                ArrayList<Sticker> list = new ArrayList<>();
                Sticker add = new Sticker();
                add.itemType = 0;
                list.add(add);
                if (result != null) list.addAll(result);
                // Stored before the view is told, so the view's handler already sees the new list
                // through getCustomRef.
                StickerManager.getInstance().setCustomRef(list);
                view.onGetCustomStickers(list);
            }
        });
    }

    @Override
    public void addCustomSticker(Sticker sticker) {
        // The body carries five named sticker fields; itemType is not among them.
        JSONObject body = new JSONObject();
        body.put("path", sticker.path);
        body.put("width", sticker.width);
        body.put("height", sticker.height);
        body.put("category", sticker.category);
        body.put("format", sticker.format);
        request(service().addCustomSticker(body), new StickerPresenter.Listener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                view.onAddCustomSticker();
            }
        });
    }

    @Override
    public void removeCustomSticker(String[] paths) {
        // A null paths array makes Arrays.asList throw before any request is sent.
        request(service().removeCustomStickers(paths(paths)), new StickerPresenter.Listener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                view.onRemoveCustomSticker();
            }
        });
    }

    /**
     * The view has no callback of its own for this: the changed order is reported like a removal,
     * which closes the loading dialog and reloads the list.
     */
    @Override
    public void add2TopCustomSticker(String[] paths) {
        request(service().moveCustomStickersToFront(paths(paths)), new StickerPresenter.Listener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                view.onRemoveCustomSticker();
            }
        });
    }

    /**
     * Builds the body shared by removal and move-to-front: paths {"x", "y"} become {"paths": ["x",
     * "y"]}.
     */
    private static JSONObject paths(String[] paths) {
        JSONObject body = new JSONObject();
        body.put("paths", Arrays.asList(paths));
        return body;
    }
}
