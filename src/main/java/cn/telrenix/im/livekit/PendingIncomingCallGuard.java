/*
 * Pure static checks: one compares query generations, the other limits reopening the same room to
 * once per five seconds.
 */
package cn.telrenix.im.livekit;

final class PendingIncomingCallGuard {
    private static final long DUPLICATE_WINDOW_MS = 5_000L;

    private PendingIncomingCallGuard() {}

    static boolean isCurrentGeneration(long queryGeneration, long currentGeneration) {
        return queryGeneration == currentGeneration;
    }

    static boolean shouldOpen(
        String roomName,
        long nowMs,
        String lastRoomName,
        long lastOpenedAtMs
    ) {
        if (roomName == null || roomName.trim().isEmpty()) {
            return false;
        }
        // A different or null last room always opens; the same room opens again once 5000 ms have
        // passed, e.g. last at 1000, now 5999 is blocked and 6000 opens.
        return !roomName.equals(lastRoomName)
            || nowMs - lastOpenedAtMs >= DUPLICATE_WINDOW_MS;
    }
}
