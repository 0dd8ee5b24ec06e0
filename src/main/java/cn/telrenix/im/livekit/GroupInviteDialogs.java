/*
 * Keeps at most one invite dialog on screen and remembers its room, so a new show replaces the old
 * dialog and end closes it only when the room matches.
 */
package cn.telrenix.im.livekit;

import android.app.AlertDialog;

final class GroupInviteDialogs {
    private AlertDialog dialog;
    private String room = "";

    void show(String roomName, AlertDialog next) {
        if (dialog != null) {
            dialog.dismiss();
        }
        room = roomName;
        dialog = next;
        next.setOnDismissListener(ignored -> {
            // The replaced dialog's dismiss listener can run after next is stored; this identity
            // check keeps it from clearing the newer dialog and its room.
            if (dialog == next) {
                dialog = null;
                room = "";
            }
        });
        next.show();
    }

    void end(String roomName) {
        if (dialog != null && room.equals(roomName)) {
            dialog.dismiss();
        }
    }

    /**
     * A non-positive expiry means no deadline; with expiry 100, now 100 can join and now 101
     * cannot.
     */
    static boolean canJoin(boolean terminal, long expiresAtSeconds, long nowSeconds) {
        return !terminal && (expiresAtSeconds <= 0 || nowSeconds <= expiresAtSeconds);
    }
}
