package com.chat.uikit.chat.sticker.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/** One sticker: its image path (a server path or url), size and format. Item type 0 is the grid's add cell. */
public class Sticker implements MultiItemEntity {
    public String category;
    public String path;
    public String format;
    public int width;
    public int height;
    public int itemType = 1;

    @Override
    public int getItemType() {
        return itemType;
    }
}
