package com.chat.uikit.chat.sticker.entity;

import java.util.List;

/** A sticker category as the store and the keyboard's tabs list it: cover, title, a few stickers. */
public class StoreEntity {
    public String category;
    public String cove_bin;
    public String title;
    public String desc;
    public boolean added;
    public List<Sticker> stickers;
}
