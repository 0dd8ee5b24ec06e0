/*
 * Restores call audio in two stages. With repairPeer set and the room connected, recoverPeerAudio
 * first sends a peer repair request, and a ready or superseded result ends recovery. Otherwise a
 * loop waits for a validated network inside a CallRecoveryWindow and spends one CallRecoveryBudget
 * attempt per room replacement. If the window or budget runs out while the room is still current,
 * the call is ended.
 */
package cn.telrenix.im.livekit

import android.os.SystemClock
import com.chat.base.utils.WKToastUtils
import io.livekit.android.room.Room
import kotlinx.coroutines.delay

/** 恢复语音/视频电话的音频传输 */
internal suspend fun LiveVideoCallingActivity.recoverAudioTransport(
    repairPeer: Boolean,
    expectedRoom: Room,
    manager: LiveKitManagerV2,
    budget: CallRecoveryBudget
) {
    try {
        // Peer repair needs a live connection, so a room that is not connected skips straight to
        // the reconnect loop.
        if (repairPeer && expectedRoom.state == Room.State.CONNECTED) {
            val peerResult = recoverPeerAudio(
                sendRepair = { publishAudioRepairRequest(expectedRoom, this) },
                shouldContinue = AudioRecoveryRoomCheck(this, expectedRoom, manager),
                isReady = AudioRecoveryTrackCheck(expectedRoom, manager),
                replaceRoom = { false },
                sendTimeoutMs = manager.stabilityPolicy.peerRepairTimeoutMs
            )
            if (peerResult == PeerAudioRecoveryResult.AUDIO_READY) return
            if (peerResult == PeerAudioRecoveryResult.SUPERSEDED) return
            // 其他结果继续走整间重连
        }

        var recoveryRoom = expectedRoom
        // 只有目标房间起初不在 CONNECTED 时，它再回到 CONNECTED 才视为传输已恢复
        val transportWasDisconnected = expectedRoom.state != Room.State.CONNECTED
        val recoveryWindow = CallRecoveryWindow(SystemClock.elapsedRealtime())
        RtcDiagnostics.report(
            applicationContext,
            manager.roomName,
            "media_recovery_wait_network",
            "reconnecting"
        )
        while (true) {
            // Once recoveryRoom is no longer the current room, this run stops without reporting
            // exhaustion or exiting the call.
            if (!isCurrentRoom(recoveryRoom)) return
            if (transportWasDisconnected && recoveryRoom === expectedRoom &&
                recoveryRoom?.state == Room.State.CONNECTED
            ) {
                restoreAudioAfterReconnect()
                monitorRemoteAudio()
                return
            }
            val now = SystemClock.elapsedRealtime()
            val hasNetwork = hasValidatedCallNetwork(applicationContext)
            // The window decides from network presence and time: WAIT polls again after 250 ms,
            // EXPIRED gives up, and ATTEMPT goes on to a reconnect.
            when (recoveryWindow.action(hasNetwork, now)) {
                RecoveryNetworkAction.EXPIRED -> break
                RecoveryNetworkAction.WAIT -> {
                    delay(250)
                    continue
                }
                RecoveryNetworkAction.ATTEMPT -> Unit
            }
            if (!budget.nextAttempt()) break
            recoveryWindow.attemptStarted(now)
            wkVBinding.tvTargetStatus.visibility = android.view.View.VISIBLE
            wkVBinding.tvTargetStatus.text = "语音连接正在恢复…"
            RtcDiagnostics.report(
                applicationContext,
                manager.roomName,
                "media_recovery_attempt",
                "reconnecting",
                detail = "attempt=${budget.used}"
            )
            // 每次重连的超时不超过恢复窗口的剩余时间
            val remaining = recoveryWindow.remainingMs(SystemClock.elapsedRealtime())
            if (remaining == 0L) break
            // For example, a 10000 ms policy timeout with 4000 ms left in the window gives a 4000
            // ms connect timeout.
            val connectTimeout = minOf(
                manager.stabilityPolicy.connectTimeoutMs,
                remaining
            )
            // 替换成功即结束本轮恢复
            if (replaceAudioRoom(recoveryRoom, connectTimeout)) return
            // The next pass follows whatever room the activity now holds; with no room, recovery
            // ends without exiting the call.
            recoveryRoom = room ?: return
        }
    if (isCurrentRoom(recoveryRoom)) {
        RtcDiagnostics.report(applicationContext, manager.roomName, "media_recovery_exhausted", "disconnected")
        WKToastUtils.getInstance().showToast("通话连接未能恢复，请稍后再试")
        exitCalling()
    }
    } finally {
        // This runs on return, break, exceptions and cancellation during delay, so finish is
        // reached on every way out.
        budget.finish()
    }
}
