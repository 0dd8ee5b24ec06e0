package com.chat.base.endpoint.entity;

/** Tells "refresh_crystal_gift" which gift changed. */
public class CrystalGiftChanged {
    public String giftId;

    public CrystalGiftChanged(String giftId) {
        this.giftId = giftId;
    }
}
