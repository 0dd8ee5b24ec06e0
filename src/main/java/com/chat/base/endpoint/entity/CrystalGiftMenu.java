package com.chat.base.endpoint.entity;

import android.app.Activity;

/** Handed to "crystal_gift_detail": the gift to show and the screen to show it from. */
public class CrystalGiftMenu {
    public Activity activity;
    public String billId;

    public CrystalGiftMenu(Activity activity, String billId) {
        this.activity = activity;
        this.billId = billId;
    }
}
