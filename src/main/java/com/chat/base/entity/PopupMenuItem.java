package com.chat.base.entity;

/** One entry of a popup menu: text, icon and what a tap does. */
public class PopupMenuItem {
    public String text;
    public int icon;
    public IClick iClick;

    public PopupMenuItem(String text, int icon, IClick iClick) {
        this.text = text;
        this.icon = icon;
        this.iClick = iClick;
    }

    public interface IClick {
        void onClick();
    }
}
