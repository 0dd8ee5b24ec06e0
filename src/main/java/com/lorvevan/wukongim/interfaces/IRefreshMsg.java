package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKMsg;

/** Hears of every stored message that was added or changed. */
public interface IRefreshMsg {
    /** left is true while more messages of the same batch follow. */
    void onRefresh(WKMsg msg, boolean left);
}
