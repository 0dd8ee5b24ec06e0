/*
 * Applies a cancel for one room through caller-supplied actions: a nonblank room always clears its
 * notification and pending state, while the timeout and the active call are closed only when their
 * room matches.
 */
package cn.telrenix.im.livekit;

final class IncomingCancelRouter {
    interface Actions {
        void cancelNotification(String room);
        void cancelTimeout();
        void clearPending(String room);
        void closeActive();
    }

    static void apply(String room, String timeoutRoom, String activeRoom, Actions actions) {
        // A null timeoutRoom or activeRoom never equals the room, so its action is skipped.
        if (room == null || room.trim().isEmpty()) return;
        actions.cancelNotification(room);
        if (room.equals(timeoutRoom)) actions.cancelTimeout();
        actions.clearPending(room);
        if (room.equals(activeRoom)) actions.closeActive();
    }
}
