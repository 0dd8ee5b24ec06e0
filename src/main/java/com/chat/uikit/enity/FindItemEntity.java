package com.chat.uikit.enity;

/** One discover entry: a named web page with its icon. */
public class FindItemEntity {
    public long id;
    public String name;
    public String url;
    public String icon;
}
