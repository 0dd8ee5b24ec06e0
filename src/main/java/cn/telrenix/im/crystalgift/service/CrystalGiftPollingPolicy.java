/*
 * Backoff for polling a gift: round 0 waits 1 s, and every round from 5 on waits 30 s.
 */
package cn.telrenix.im.crystalgift.service;

public final class CrystalGiftPollingPolicy {
    private static final long WATCH_WINDOW_MS = 3 * 60_000L;
    private static final long[] DELAYS_MS = {
            1_000L, 3_000L, 5_000L, 10_000L, 15_000L, 30_000L
    };

    private CrystalGiftPollingPolicy() {}

    public static long delayMillis(int round) {
        if (round < 0) round = 0;
        return DELAYS_MS[Math.min(round, DELAYS_MS.length - 1)];
    }

    public static long elapsedAfterRound(int round) {
        if (round < 0) return 0L;
        long total = 0L;
        for (int i = 0; i <= round; i++) total += delayMillis(i);
        return total;
    }

    public static boolean shouldSchedule(int round) {
        // Worked: rounds 0 to 5 add up to 64 s, and each later round adds 30 s. Round 8 reaches
        // 154 s and is scheduled; round 9 would reach 184 s and is refused.
        return round >= 0 && elapsedAfterRound(round) <= WATCH_WINDOW_MS;
    }
}
