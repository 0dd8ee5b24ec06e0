package cn.telrenix.im.livekit

import kotlinx.coroutines.delay

suspend fun recoverPeerAudio(
    sendRepair: suspend () -> Unit,
    shouldContinue: () -> Boolean,
    isReady: () -> Boolean,
    replaceRoom: suspend () -> Boolean,
    wait: suspend (Long) -> Unit = { delay(it) },
    sendTimeoutMs: Long = 1_000L,
): PeerAudioRecoveryResult {
    if (!shouldContinue()) return PeerAudioRecoveryResult.SUPERSEDED
    sendPeerRepairBestEffort(sendTimeoutMs, sendRepair)
    // Poll for peer audio at 16 checkpoints, 100 ms apart, before falling back to a room replacement.
    repeat(16) { checkpoint ->
        if (!shouldContinue()) return PeerAudioRecoveryResult.SUPERSEDED
        if (isReady()) return PeerAudioRecoveryResult.AUDIO_READY
        // No wait after the last check, so at most 15 waits (about 1.5 s) pass before replacement.
        if (checkpoint < 15) wait(100L)
    }
    // Check again right before the replacement so that a superseded call never replaces the room.
    if (!shouldContinue()) return PeerAudioRecoveryResult.SUPERSEDED
    return if (replaceRoom()) PeerAudioRecoveryResult.ROOM_REPLACED else PeerAudioRecoveryResult.FAILED
}

/** The peer data message that asks the other side to republish its microphone. */
object CallAudioRepairProtocol {
    const val TOPIC = "changji.call.audio-repair.v1"
    val requestPayload: ByteArray = "microphone_repair_request:1".toByteArray(Charsets.UTF_8)

    fun isRepairRequest(topic: String?, payload: ByteArray): Boolean =
        topic == TOPIC && payload.contentEquals(requestPayload)
}
