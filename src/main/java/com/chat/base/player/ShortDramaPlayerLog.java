/*
 * Formats one backend event as a line of space-separated key=value fields in a fixed order. A
 * missing event, token or metrics falls back to NONE for text, 0 for sizes and bitrate, -1 for
 * track index, generation, transition and timings, and false for prewarmHit.
 */
package com.chat.base.player;

/** Builds log lines from a backend event's identifiers and metrics, with sanitized text values. */
public final class ShortDramaPlayerLog {
    private ShortDramaPlayerLog() {}

    /** Fixed key=value fields for a backend event; absent values are logged as NONE, 0 or -1. */
    public static String event(
            String backend,
            boolean runtimeReady,
            AliyunPlayerAdapter.BackendEvent event
    ) {
        AliyunPlayerAdapter.PlaybackMetrics metrics = event == null ? null : event.metrics;
        return "backend=" + safe(backend)
                + " runtimeReady=" + runtimeReady
                + " event=" + safe(event == null ? null : event.name)
                + " episodeId=" + safe(event == null || event.token == null ? null : event.token.episodeId)
                + " sourceGeneration=" + (event == null || event.token == null ? -1L : event.token.sourceGeneration)
                + " videoWidth=" + (metrics == null ? 0 : metrics.videoWidth)
                + " videoHeight=" + (metrics == null ? 0 : metrics.videoHeight)
                + " bitrateBps=" + (metrics == null ? 0 : metrics.bitrateBps)
                + " trackIndex=" + (metrics == null ? -1 : metrics.trackIndex)
                + " transitionId=" + (event == null ? -1L : event.transitionId)
                + " sourceAuthMs=" + value(metrics == null ? -1L : metrics.sourceAuthMs)
                + " prepareMs=" + value(metrics == null ? -1L : metrics.prepareMs)
                + " firstFrameMs=" + value(metrics == null ? -1L : metrics.firstFrameMs)
                + " bufferedAheadMs=" + value(metrics == null ? -1L : metrics.bufferedAheadMs)
                + " prewarmHit=" + (metrics != null && metrics.prewarmHit)
                + " fallbackReason=" + safe(metrics == null ? "NONE" : metrics.fallbackReason);
    }

    private static long value(long value) {
        // Clamps timings below -1 to -1, so -5 is logged as -1 while 0 and larger values pass
        // unchanged.
        return Math.max(-1L, value);
    }

    private static String safe(String value) {
        // Null or blank becomes NONE; any character other than letters, digits, dot, underscore or
        // hyphen becomes an underscore, so "a b=c" is logged as "a_b_c" and cannot add fields.
        if (value == null || value.trim().isEmpty()) return "NONE";
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
