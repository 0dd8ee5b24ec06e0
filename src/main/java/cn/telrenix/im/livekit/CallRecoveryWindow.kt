/*
 * Decides when a call may retry recovery inside a fixed time window, from polled network
 * validation. Callers pass the current state to action and call attemptStarted when they act on
 * ATTEMPT, which sets the retry spacing.
 */
package cn.telrenix.im.livekit

internal class CallRecoveryWindow(
    startedAtMs: Long,
    private val durationMs: Long = 30_000L,
    private val settlingMs: Long = 1_000L,
    private val retryDelayMs: Long = 2_000L,
) {
    /**
     * Once deadlineMs is reached, action returns EXPIRED whatever the network state.
     */
    private val deadlineMs = startedAtMs + durationMs
    private var validatedSinceMs: Long? = null
    private var lastAttemptMs: Long? = null

    fun remainingMs(nowMs: Long): Long = (deadlineMs - nowMs).coerceAtLeast(0L)

    fun action(validated: Boolean, nowMs: Long): RecoveryNetworkAction {
        if (remainingMs(nowMs) == 0L) return RecoveryNetworkAction.EXPIRED
        if (!validated) {
            // Losing validation restarts the settling period from scratch.
            validatedSinceMs = null
            return RecoveryNetworkAction.WAIT
        }
        // Attempt only once the network has stayed validated for settlingMs and the last attempt is old enough.
        val validSince = validatedSinceMs ?: nowMs.also { validatedSinceMs = it }
        // With the defaults, if validation is first seen at 5000, this gives WAIT until 6000 and
        // ATTEMPT at 6000. After attemptStarted(6000), the next ATTEMPT is at 8000.
        return if (nowMs - validSince >= settlingMs &&
            (lastAttemptMs == null || nowMs - lastAttemptMs!! >= retryDelayMs)
        ) RecoveryNetworkAction.ATTEMPT else RecoveryNetworkAction.WAIT
    }

    fun attemptStarted(nowMs: Long) {
        lastAttemptMs = nowMs
    }
}
