package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.interfaces.ICMDListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server commands. Listeners are kept under the key they are added with (adding under a key that
 * is taken replaces that listener); every command goes to every listener, which checks cmdKey.
 */
public class CMDManager {
    private final Map<String, ICMDListener> listeners = new LinkedHashMap<>();
    private volatile String rsaPublicKey;

    public String getRsaPublicKey() {
        return rsaPublicKey;
    }

    public void setRsaPublicKey(String rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    public synchronized void addCmdListener(String key, ICMDListener listener) {
        if (key == null || listener == null) return;
        listeners.put(key, listener);
    }

    public synchronized void removeCmdListener(String key) {
        listeners.remove(key);
    }

    /** Called by the connection for each "cmd" frame; listeners run on the main thread. */
    public void handleCMD(String cmdKey, JSONObject param) {
        WKCMD cmd = new WKCMD(cmdKey, param);
        MainThread.post(() -> {
            List<ICMDListener> current;
            synchronized (this) {
                current = new ArrayList<>(listeners.values());
            }
            for (ICMDListener listener : current) listener.onMsg(cmd);
        });
    }
}
