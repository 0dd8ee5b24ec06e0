/*
 * Restores call audio for the activity in two stages. When asked and still connected, it sends
 * repair requests to the single remote peer through `recoverPeerAudio` and stops if audio becomes
 * ready or the result is SUPERSEDED. Otherwise it enters a polling loop driven by a
 * `CallRecoveryWindow`: it waits while the window says so, and spends one `budget` attempt per
 * room replacement until audio returns, the window expires, the budget runs out or the room stops
 * being current. Exhausting recovery ends the call with a toast, and `budget.finish()` runs on
 * every exit.
 */
package cn.telrenix.im.livekit

import android.os.SystemClock
import android.view.View
import com.chat.base.utils.WKToastUtils
import io.livekit.android.room.Room
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.DataPublishReliability
import kotlinx.coroutines.delay

internal suspend fun LiveVideoReceivingActivity.audioTransportRecovery(
    repairPeer: Boolean,
    expectedRoom: Room,
    manager: LiveKitManagerV2,
    budget: CallRecoveryBudget
) {
    try {
        // Peer repair is only tried while the transport is up; a room that is not CONNECTED goes
        // straight to the reconnect loop.
        if (repairPeer && expectedRoom.state == Room.State.CONNECTED) {
            val repair = recoverPeerAudio(
                sendRepair = {
                    if (expectedRoom.remoteParticipants.size == 1 &&
                        audioRepairSession.requestBudget.tryAcquire()
                    ) {
                        // A request is published only when there is exactly one remote participant
                        // and the repair session's request budget grants a permit; otherwise this
                        // send does nothing.
                        expectedRoom.localParticipant.publishData(
                            CallAudioRepairProtocol.requestPayload,
                            DataPublishReliability.RELIABLE,
                            "changji.call.audio-repair.v1"
                        )
                    }
                },
                shouldContinue = {
                    isCurrentRoom(expectedRoom) && expectedRoom.state == Room.State.CONNECTED &&
                        expectedRoom.remoteParticipants.size == 1 &&
                        !manager.callMediaReadinessPolicy.isPeerMuted() &&
                        manager.getAudioPublication(expectedRoom.remoteParticipants.values.first())?.muted != true
                },
                isReady = {
                    val peer = expectedRoom.remoteParticipants.values.singleOrNull()
                    val publication = peer?.let { manager.getAudioPublication(it) }
                    publication != null && publication.subscribed && publication.track is AudioTrack
                },
                replaceRoom = { false },
                sendTimeoutMs = manager.stabilityPolicy.peerRepairTimeoutMs
            )
            // Any other result falls through to transport recovery.
            if (repair == PeerAudioRecoveryResult.AUDIO_READY ||
                repair == PeerAudioRecoveryResult.SUPERSEDED
            ) return
        }
        var observedRoom = expectedRoom
        // Captured once, so the original room reconnecting by itself later only counts as recovery
        // if it had been down at this point.
        val wasTransportDown = expectedRoom.state != Room.State.CONNECTED
        val window = CallRecoveryWindow(SystemClock.elapsedRealtime())
        RtcDiagnostics.report(
            applicationContext,
            manager.roomName,
            "media_recovery_wait_network",
            "reconnecting"
        )
        while (true) {
            // Another room became current, so this recovery stops without toasting or exiting.
            if (!isCurrentRoom(observedRoom)) break
            // The original room came back by itself; only the audio needs restoring.
            if (wasTransportDown && observedRoom == expectedRoom && observedRoom.state == Room.State.CONNECTED) {
                restoreAudioAfterReconnect()
                monitorRemoteAudio()
                return
            }
            val now = SystemClock.elapsedRealtime()
            // WAIT polls again after 250 ms, EXPIRED ends recovery, and any other action spends
            // one budget attempt.
            when (window.action(hasValidatedCallNetwork(applicationContext), now)) {
                RecoveryNetworkAction.WAIT -> {
                    delay(250)
                    continue
                }
                RecoveryNetworkAction.EXPIRED -> break
                else -> {
                    if (!budget.nextAttempt()) break
                    window.attemptStarted(now)
                    wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                    wkVBinding.tvTargetStatus.text = "语音连接正在恢复…"
                    RtcDiagnostics.report(
                        applicationContext,
                        manager.roomName,
                        "media_recovery_attempt",
                        "reconnecting",
                        detail = "attempt=${budget.used}"
                    )
                    // Remaining time is re-read after reporting, and each attempt is capped by it:
                    // a 10000 ms connect timeout with 3000 ms left gives 3000 ms.
                    val remaining = window.remainingMs(SystemClock.elapsedRealtime())
                    if (remaining == 0L) break
                    val attemptTimeout = manager.stabilityPolicy.connectTimeoutMs.coerceAtMost(remaining)
                    if (replaceAudioRoom(observedRoom, attemptTimeout)) return
                    // After a failed replacement, the loop continues from whatever room is now
                    // current; no current room ends recovery without the exhaustion path.
                    observedRoom = room ?: return
                    continue
                }
            }
        }
        if (!isCurrentRoom(observedRoom)) return
        RtcDiagnostics.report(
            applicationContext,
            manager.roomName,
            "media_recovery_exhausted",
            "disconnected"
        )
        WKToastUtils.getInstance().showToast("通话连接未能恢复，请稍后再试")
        exitCalling()
    } finally {
        // Runs on every exit, including early returns and cancellation during `delay`.
        budget.finish()
    }
}
