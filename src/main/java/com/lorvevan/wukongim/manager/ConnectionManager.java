package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.interfaces.IConnectionStatus;
import com.lorvevan.wukongim.interfaces.IGetIMAddressListener;
import com.lorvevan.wukongim.message.WKConnection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Starts and stops the IM connection and tells listeners of its status (WKConnectStatus). */
public class ConnectionManager {
    private final Map<String, IConnectionStatus> statusListeners = new LinkedHashMap<>();
    private volatile IGetIMAddressListener addressListener;

    /** Set by the app before connection(): where the connection goes. */
    public void addOnGetIMAddressListener(IGetIMAddressListener listener) {
        addressListener = listener;
    }

    public IGetIMAddressListener getIMAddressListener() {
        return addressListener;
    }

    public synchronized void addOnConnectionStatusListener(String key, IConnectionStatus listener) {
        if (key == null || listener == null) return;
        statusListeners.put(key, listener);
    }

    /** Connects with WKIM's uid and token, and keeps reconnecting until disconnect(). */
    public void connection() {
        WKConnection.getInstance().connect();
    }

    public void disconnect() {
        WKConnection.getInstance().disconnect();
    }

    /** Called by the connection; listeners run on the main thread. */
    public void setStatus(int status, int reasonCode) {
        MainThread.post(() -> {
            List<IConnectionStatus> current;
            synchronized (this) {
                current = new ArrayList<>(statusListeners.values());
            }
            for (IConnectionStatus listener : current) listener.onStatus(status, reasonCode);
        });
    }
}
