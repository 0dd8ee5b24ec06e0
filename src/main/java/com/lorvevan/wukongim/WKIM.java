/*
 * Holds the IM layer's shared state in one instance: five managers created with the object, plus
 * the context, the current uid and token, and that user's database helper. init switches users: if
 * a store is open for a different uid, it disconnects and closes the old store before storing the
 * new credentials. It opens a store only when none is open, calling msgManager.failUnsent at that
 * point. getDb returns the open store and throws before init.
 */
package com.lorvevan.wukongim;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorvevan.wukongim.db.WKDBHelper;
import com.lorvevan.wukongim.manager.CMDManager;
import com.lorvevan.wukongim.manager.ChannelManager;
import com.lorvevan.wukongim.manager.ChannelMembersManager;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.manager.MsgManager;

/**
 * Entry of the IM layer. After login the app calls init(context, uid, token), which opens that
 * user's store, then getConnectionManager().connection() to go online.
 */
public final class WKIM {
    private static final WKIM INSTANCE = new WKIM();

    private final MsgManager msgManager = new MsgManager();
    private final CMDManager cmdManager = new CMDManager();
    private final ChannelManager channelManager = new ChannelManager();
    private final ChannelMembersManager channelMembersManager = new ChannelMembersManager();
    /**
     * The managers are final and outlive user switches; only the store and credentials change in
     * init.
     */
    private final ConnectionManager connectionManager = new ConnectionManager();

    private Context context;
    /**
     * volatile so readers on other threads see the latest value without taking the lock; both
     * start empty.
     */
    private volatile String uid = "";
    private volatile String token = "";
    private WKDBHelper dbHelper;

    private WKIM() {
    }

    public static WKIM getInstance() {
        return INSTANCE;
    }

    /** Opens the store of uid (closing another user's) and keeps the credentials to connect with. */
    public synchronized void init(Context context, String uid, String token) {
        // Keeps the application context, which outlives any activity passed in.
        this.context = context.getApplicationContext();
        // Only a different uid closes the store. init("a", t1) then init("a", t2) keeps the open
        // store and connection and just replaces the token, while a later init("b", t) disconnects
        // and then closes a's store.
        if (dbHelper != null && !uid.equals(this.uid)) {
            connectionManager.disconnect();
            dbHelper.close();
            dbHelper = null;
        }
        this.uid = uid;
        this.token = token;
        // Also true on the first call, so the first init opens the store. failUnsent runs once per
        // opened store, not on a same-user call.
        if (dbHelper == null) {
            dbHelper = new WKDBHelper(this.context, uid);
            msgManager.failUnsent();
        }
    }

    public Context getContext() {
        return context;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    /** The logged-in user's store; IllegalStateException before init. */
    public synchronized SQLiteDatabase getDb() {
        // Shares init's lock, so a call made during a user switch waits and then gets the new
        // user's store.
        if (dbHelper == null) throw new IllegalStateException("WKIM.init was not called");
        return dbHelper.getWritableDatabase();
    }

    public MsgManager getMsgManager() {
        return msgManager;
    }

    /** Kotlin reads this as cmdManager. */
    public CMDManager getCMDManager() {
        return cmdManager;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public ChannelMembersManager getChannelMembersManager() {
        return channelMembersManager;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
