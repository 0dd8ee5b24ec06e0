package cn.telrenix.im.livekit

/**
 * Tracks how long a media transport connection has stayed disconnected.
 */
class CallTransportWatchdog(
    private val timeoutMs: Long,
) {
    private var disconnectedAtMs: Long? = null

    /** Returns true once the transport has been disconnected for at least [timeoutMs]. */
    fun timedOut(connected: Boolean, nowMs: Long): Boolean {
        if (connected) {
            // Any connected sample restarts the count.
            disconnectedAtMs = null
            return false
        }
        // The first disconnected sample starts the clock, so it times out only when timeoutMs <=
        // 0.
        val startedAt = disconnectedAtMs ?: nowMs.also { disconnectedAtMs = it }
        return nowMs - startedAt >= timeoutMs
    }
}
