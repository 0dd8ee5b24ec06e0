/*
 * Acts one minute after a peer disconnect: peerGraceAction decides from room state and remaining
 * participants whether the peer recovered or the call ends.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

import kotlinx.coroutines.delay

/**
 * 对端断线宽限计时器
 */
private suspend fun LiveVideoCallingActivity.checkPeerGrace(
    currentRoom: Room,
    disconnectedAt: Long,
) {
    delay(60_000L)
    // 已退出或房间已更换时不再处理
    if (isExiting || LiveKitManagerV2.getInstance().room !== currentRoom) return

    // Passes this timer's start time and the activity's current disconnect mark so the two can be
    // compared.
    when (
        peerGraceAction(
            disconnectedAt,
            participantDisconnectedAt,
            currentRoom.state == io.livekit.android.room.Room.State.CONNECTED,
            currentRoom.remoteParticipants.isNotEmpty(),
        )
    ) {
        PeerGraceAction.RECOVERED -> {
            // Zero marks no pending peer disconnect.
            participantDisconnectedAt = 0L
            RtcDiagnostics.report(
                applicationContext,
                LiveKitManagerV2.getInstance().roomName,
                "peer_reconnect_grace_cleared",
                "connected",
            )
        }

        PeerGraceAction.END_CALL -> {
            participantDisconnectedAt = 0L
            RtcDiagnostics.report(
                applicationContext,
                LiveKitManagerV2.getInstance().roomName,
                "peer_reconnect_timeout",
                "disconnected",
                "peer_absent_after_grace",
            )
            // Leaves the call only after the timeout is reported.
            exitCalling()
        }

        else -> Unit
    }
}
