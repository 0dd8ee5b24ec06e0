/*
 * Binds audio-repair state to one room at a time and gates repair actions on it. reset starts a
 * fresh binding and stop ends it, and both give microphoneOperationId a new value. tryRespond and
 * replace act only while the room the caller holds is still current.
 */
package cn.telrenix.im.livekit

internal class CallAudioRepairSession<R : Any> {
    var room: R? = null
        private set
    private var stopped = false
    var microphoneOperationId = 0L
    var microphoneDesiredEnabled = true
    var microphoneOperationFailed = false
    val microphoneRetrier = MicrophonePublishRetrier()
    val requestBudget = CallPeerRepairBudget()
    val responseBudget = CallPeerRepairBudget()
    private val replacementBudget = CallPeerRepairBudget()

    fun reset(newRoom: R, maxReplacements: Int = 2) {
        room = newRoom
        stopped = false
        microphoneDesiredEnabled = true
        microphoneOperationFailed = false
        microphoneOperationId += 1
        requestBudget.reset()
        responseBudget.reset()
        replacementBudget.reset(maxReplacements)
    }

    fun stop() {
        stopped = true
        microphoneOperationId += 1
    }

    fun isCurrent(expected: R): Boolean = !stopped && room === expected

    /**
     * The conditions short-circuit in order, so the response budget is spent only when every other
     * check passes.
     */
    fun tryRespond(
        expected: R,
        topic: String?,
        payload: ByteArray,
        sender: String?,
        peer: String?,
        singleVoice: Boolean,
        peerCount: Int,
    ): Boolean = isCurrent(expected) &&
        singleVoice &&
        peerCount == 1 &&
        microphoneDesiredEnabled &&
        !sender.isNullOrBlank() &&
        sender == peer &&
        CallAudioRepairProtocol.isRepairRequest(topic, payload) &&
        responseBudget.tryAcquire()

    fun replace(
        expected: R,
        create: () -> R,
        stopObservers: () -> Unit,
        activate: (R) -> Unit,
        release: (R) -> Unit,
    ): R? {
        if (!isCurrent(expected) || !replacementBudget.tryAcquire()) return null
        val next = create()
        stopObservers()
        // room is switched before activate, so isCurrent(next) already holds during activation,
        // and the old room is released last.
        room = next
        activate(next)
        release(expected)
        return next
    }
}
