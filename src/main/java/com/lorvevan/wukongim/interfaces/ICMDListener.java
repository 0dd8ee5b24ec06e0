/*
 * Gets each server command from CMDManager on the main thread; implementations check cmdKey.
 */
package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKCMD;

public interface ICMDListener {
    void onMsg(WKCMD cmd);
}
