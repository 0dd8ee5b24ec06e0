package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability

object DataChannelAudioRepairProtocol {
    fun didSendRequest(result: Result<Unit>): Boolean = result.isSuccess
}

/** Asks the peer of the current room to republish its microphone (CallAudioRepairProtocol). */
internal suspend fun CallAudioRepairSession<Room>.sendMicrophoneRepairRequest(): Result<Unit> {
    val current = room ?: return Result.failure(IllegalStateException("no room"))
    // Only one-to-one calls ask, and each ask spends the request budget.
    if (!isCurrent(current) || current.remoteParticipants.size != 1 || !requestBudget.tryAcquire()) {
        return Result.failure(IllegalStateException("repair request not sent"))
    }
    return current.localParticipant.publishData(
        CallAudioRepairProtocol.requestPayload,
        DataPublishReliability.RELIABLE,
        CallAudioRepairProtocol.TOPIC,
    )
}
