/*
 * Tracks paging through an archived conversation so that only one history request is in flight per
 * bound conversation, identified by owner, peer, type and session. Callers begin a request, check
 * current before applying the reply, take display orders for its rows, and then call complete or
 * fail. Switching to a different conversation in begin resets the cursor and the order. All
 * methods synchronize on the instance.
 */
package com.chat.uikit.message;

public final class ArchivePagingState {
    public static final class Request {
        public final String owner;
        public final String peer;
        public final byte type;
        public final long session;
        public final String before;
        private Request(String owner, String peer, byte type, long session, String before) {
            this.owner = owner; this.peer = peer; this.type = type; this.session = session; this.before = before;
        }
    }

    /**
     * Cursor for the next request; it is empty for a fresh binding.
     */
    private String before = "";
    private Request active;
    /**
     * Last handed-out display order; it counts down from 0.
     */
    private long order;
    private String boundOwner;
    private String boundPeer;
    private byte boundType;
    private long boundSession;

    public synchronized Request begin(String owner, String peer, byte type, long session) {
        // Any key change, including the first call when nothing is bound yet, drops the in-flight
        // request and the cursor. owner and peer must be non-null.
        if (!owner.equals(boundOwner) || !peer.equals(boundPeer) || type != boundType || session != boundSession) {
            reset();
            boundOwner = owner; boundPeer = peer; boundType = type; boundSession = session;
        }
        // A request is still outstanding, so null tells the caller to skip this one.
        if (active != null) return null;
        active = new Request(owner, peer, type, session, before);
        return active;
    }

    public synchronized boolean current(Request request, String owner, String peer, byte type, long session) {
        return request != null && active == request && request.owner.equals(owner) &&
                request.peer.equals(peer) && request.type == type && request.session == session;
    }

    public synchronized long nextDisplayOrder(Request request) {
        if (request != active) throw new IllegalStateException("stale archive reply");
        // Pre-decrement: after a reset the first row gets -1 and the next -2, so later rows get
        // ever lower orders.
        return --order;
    }

    public synchronized boolean complete(Request request, String nextBefore, boolean hasMore) {
        if (request != active) return false;
        active = null;
        // The cursor moves only to a new non-empty value. For example, with before "a" and a reply
        // whose nextBefore is "a" and hasMore is true, this returns false, so paging stops instead
        // of repeating the same page.
        boolean advanced = nextBefore != null && !nextBefore.isEmpty() && !nextBefore.equals(before);
        if (advanced) before = nextBefore;
        return hasMore && advanced;
    }

    public synchronized void fail(Request request) {
        // The identity check keeps a stale failure from clearing a newer request.
        if (active == request) active = null;
    }

    public synchronized void reset() {
        active = null;
        before = "";
        order = 0L;
        boundOwner = null; boundPeer = null; boundType = 0; boundSession = 0L;
    }
}
