package cn.telrenix.im.crystalgift.entity;

/** The status cached for one gift card (gift id and message id). */
public class CrystalGiftState {
    public String giftId;
    public int status;
    public String statusName;
    public String messageId;
}
