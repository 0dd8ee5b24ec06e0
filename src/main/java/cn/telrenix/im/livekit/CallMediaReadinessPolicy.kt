/*
 * Decides, from timestamps passed in by the caller, when a call's remote audio counts as connected
 * and when to request a media recovery. Peer and track events update the connection time,
 * readiness, mute and missing-since state, and evaluate returns REQUEST_RECOVERY once the peer has
 * been connected without audio, or audio has been missing, for timeoutMs. Each kind of recovery is
 * requested at most once until its flag is cleared. Every method is synchronized, so events and
 * evaluation can come from different threads.
 */
package cn.telrenix.im.livekit

class CallMediaReadinessPolicy(private var timeoutMs: Long = 8_000L) {
    private var sharedRecoveryBudget = false
    private var peerConnectedAtMs: Long? = null
    private var remoteAudioReady = false
    private var missingSinceMs: Long? = null
    private var peerMuted = false
    private var initialRecoveryRequested = false
    private var dropoutRecoveryRequested = false
    private var stopped = false

    @Synchronized
    fun configure(timeoutMs: Long) {
        this.timeoutMs = timeoutMs
        // sharedRecoveryBudget is set only here; afterwards, a room replacement clears both
        // recovery flags and a resubscription clears the dropout flag, so recovery can be
        // requested again.
        sharedRecoveryBudget = true
        reset()
    }

    @Synchronized
    fun onPeerConnected(nowMs: Long): CallMediaReadinessAction {
        if (stopped) return CallMediaReadinessAction.NONE
        // Only the first connect time is kept, so repeated connect events don't restart the
        // timeout.
        if (peerConnectedAtMs == null) peerConnectedAtMs = nowMs
        return if (remoteAudioReady) CallMediaReadinessAction.MARK_CONNECTED
        else CallMediaReadinessAction.NONE
    }

    @Synchronized
    fun onRemoteAudioSubscribed(): CallMediaReadinessAction {
        if (stopped) return CallMediaReadinessAction.NONE
        remoteAudioReady = true
        if (sharedRecoveryBudget) dropoutRecoveryRequested = false
        missingSinceMs = null
        return CallMediaReadinessAction.MARK_CONNECTED
    }

    @Synchronized
    fun onRemoteAudioUnavailable(nowMs: Long, muted: Boolean?) {
        if (stopped) return
        // A null muted keeps the previous mute state.
        val nextMuted = muted ?: peerMuted
        // When the peer unmutes before audio ever arrived, the initial wait restarts; for example,
        // connected at 0 and unmuted at 6000 with the default 8000 timeout, recovery comes no
        // sooner than 14000.
        if (peerMuted && !nextMuted && !remoteAudioReady && peerConnectedAtMs != null) {
            peerConnectedAtMs = nowMs
        }
        peerMuted = nextMuted
        // The missing time starts only for audio that was ready, from a connected and unmuted
        // peer, and muting clears it.
        if (nextMuted || peerConnectedAtMs == null) missingSinceMs = null
        else if (remoteAudioReady && missingSinceMs == null) missingSinceMs = nowMs
    }

    @Synchronized
    fun onPeerDisconnected() {
        peerConnectedAtMs = null
        missingSinceMs = null
        peerMuted = false
    }

    @Synchronized
    fun evaluate(
        nowMs: Long,
        canRecover: Boolean = true
    ): CallMediaReadinessAction {
        // A muted peer or a refusal by the caller returns NONE without using up the recovery
        // request.
        if (stopped || peerMuted || !canRecover) return CallMediaReadinessAction.NONE
        val connectedAt = peerConnectedAtMs ?: return CallMediaReadinessAction.NONE
        // Before audio arrives, the wait runs from connection; after that, it runs from when audio
        // went missing, and with no missing time there is nothing to do.
        val waitingSince = if (remoteAudioReady) missingSinceMs ?: return CallMediaReadinessAction.NONE
        else connectedAt
        val recoveryRequested =
            if (remoteAudioReady) dropoutRecoveryRequested else initialRecoveryRequested
        if (recoveryRequested || nowMs - waitingSince < timeoutMs) {
            return CallMediaReadinessAction.NONE
        }
        if (remoteAudioReady) dropoutRecoveryRequested = true else initialRecoveryRequested = true
        return CallMediaReadinessAction.REQUEST_RECOVERY
    }

    @Synchronized
    fun stop() {
        // stop leaves readiness and the recovery flags as they are, and only reset or configure
        // clears stopped.
        stopped = true
        peerConnectedAtMs = null
        missingSinceMs = null
    }

    @Synchronized
    fun isPeerMuted(): Boolean = peerMuted

    @Synchronized
    fun onRoomReplaced() {
        if (stopped) return
        if (sharedRecoveryBudget) {
            initialRecoveryRequested = false
            dropoutRecoveryRequested = false
        }
        peerConnectedAtMs = null
        remoteAudioReady = false
        missingSinceMs = null
        peerMuted = false
    }

    @Synchronized
    fun reset() {
        peerConnectedAtMs = null
        remoteAudioReady = false
        missingSinceMs = null
        peerMuted = false
        initialRecoveryRequested = false
        dropoutRecoveryRequested = false
        stopped = false
    }
}
