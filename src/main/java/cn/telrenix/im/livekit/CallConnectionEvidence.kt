package cn.telrenix.im.livekit

object CallConnectionEvidence {
    /** Call length reported on leave: 0 unless the call connected and its start time was set. */
    @JvmStatic
    fun durationMs(connected: Boolean, startTimeMillis: Long, nowMs: Long): Long =
        if (!connected || startTimeMillis <= 0L) 0L else maxOf(0L, nowMs - startTimeMillis)
}
