package com.lorvevan.wukongim.entity;

/** Statuses handed to ConnectionManager's status listeners. */
public final class WKConnectStatus {
    public static final int FAIL = 0;
    public static final int SUCCESS = 1;
    /** The server closed the session for good (token refused or logged in elsewhere). */
    public static final int KICKED = 2;
    public static final int CONNECTING = 4;
    /** Connected and the messages missed while offline are stored. */
    public static final int SYNC_COMPLETED = 6;

    private WKConnectStatus() {
    }
}
