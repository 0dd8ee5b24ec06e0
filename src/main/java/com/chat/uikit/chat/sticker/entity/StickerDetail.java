package com.chat.uikit.chat.sticker.entity;

import java.util.List;

/** A store category with all its stickers, and whether the user has added it. */
public class StickerDetail {
    public String category;
    public String title;
    public String desc;
    public int num;
    public boolean added;
    public List<Sticker> stickers;
}
