package cn.telrenix.im.crystalgift.entity;

/** A user's gold-bean balance, as decimal strings. */
public class BrickAccount {
    public String available_quantity;
    public String frozen_quantity;
}
