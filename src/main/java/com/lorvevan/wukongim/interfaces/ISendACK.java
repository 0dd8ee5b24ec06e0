package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKMsg;

/** Hears the outcome of a send: msg.status is 1 when the server took it. */
public interface ISendACK {
    void msgACK(WKMsg msg);
}
