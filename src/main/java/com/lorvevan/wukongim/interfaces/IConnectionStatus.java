package com.lorvevan.wukongim.interfaces;

/** status is one of WKConnectStatus; reasonCode is the server's code, 0 when none. */
public interface IConnectionStatus {
    void onStatus(int status, int reasonCode);
}
