package com.lorvevan.wukongim.interfaces;

/**
 * Set by the app: fetches a channel's info from its server and stores it (ChannelManager.saveOrUpdateChannel),
 * then runs done, on any thread, also when the fetch fails.
 */
public interface IGetChannelInfo {
    void onGetChannelInfo(String channelID, byte channelType, Runnable done);
}
