/*
 * Feeds one snapshot of remote audio state into the shared readiness policy and returns the action
 * it yields.
 */
package cn.telrenix.im.livekit

internal class CallRemoteAudioMonitor(
    private val policy: CallMediaReadinessPolicy,
) {
    fun observe(
        nowMs: Long,
        state: RemoteAudioState,
        shouldContinue: () -> Boolean,
        setSubscribed: (Boolean) -> Unit,
    ): CallMediaReadinessAction {
        if (!shouldContinue()) return CallMediaReadinessAction.NONE
        if (!state.peerPresent) {
            policy.onPeerDisconnected()
            return CallMediaReadinessAction.NONE
        }

        val peerConnected = policy.onPeerConnected(nowMs)
        policy.onRemoteAudioUnavailable(nowMs, state.muted)
        // A subscribed track returns the policy's subscribed result and skips evaluate.
        if (state.subscribed) return policy.onRemoteAudioSubscribed()

        val action = policy.evaluate(nowMs)
        // shouldContinue is checked again so that a stopped caller gets no resubscribe.
        if (action == CallMediaReadinessAction.REQUEST_RECOVERY && shouldContinue()) {
            if (state.canResubscribe) {
                // Resubscribes by toggling off then on. The finally block turns it back on even if
                // unsubscribing throws, unless the caller has stopped.
                try {
                    setSubscribed(false)
                } finally {
                    if (shouldContinue()) setSubscribed(true)
                }
            }
            return action
        }
        // Apart from a recovery request, the result of onPeerConnected is returned, not that of
        // evaluate.
        return peerConnected
    }
}
