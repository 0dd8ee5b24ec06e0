package com.chat.base.entity;

/** One row of a bottom sheet: text, icon and what a tap does. */
public class BottomSheetItem {
    public String text;
    public int icon;
    public IBottomSheetClick iClick;

    public BottomSheetItem(String text, int icon, IBottomSheetClick iClick) {
        this.text = text;
        this.icon = icon;
        this.iClick = iClick;
    }

    public interface IBottomSheetClick {
        void onClick();
    }
}
