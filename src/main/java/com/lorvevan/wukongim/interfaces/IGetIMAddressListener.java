package com.lorvevan.wukongim.interfaces;

/**
 * Set by the app: chooses where the IM connection goes. It answers on the callback, at any thread,
 * with "host:port" for the line-based TCP route or a "ws://" / "wss://" origin for the WebSocket
 * route; an empty answer counts as a failed attempt.
 */
public interface IGetIMAddressListener {
    void onGetAddress(IAddressCallback callback);

    interface IAddressCallback {
        void onAddress(String address);
    }
}
