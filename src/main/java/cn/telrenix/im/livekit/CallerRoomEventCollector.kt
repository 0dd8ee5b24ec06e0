/*
 * Reacts to LiveKit room events for one Room on behalf of the calling activity, turning
 * connection, track and participant changes into activity state, renderer rebinding, diagnostics
 * reports and call exit. Each value is cast to RoomEvent and dropped unless the activity still
 * treats currentRoom as current, so events from a replaced room never reach it. The first remote
 * participant seen becomes targetParticipant, after which the call either waits on remote audio or
 * goes live. A one-to-one peer leaving stamps participantDisconnectedAt and starts a 45-second
 * timer that ends the call unless a join or reconnect clears the stamp first.
 */
package cn.telrenix.im.livekit

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.chat.base.utils.WKLogUtils
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class CallerRoomEventCollector<T>(
    private val activity: LiveVideoCallingActivity,
    private val currentRoom: Room
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked against T, so any emitted value that is not a RoomEvent throws
        // ClassCastException here.
        val event = value as RoomEvent
        // The room check runs before logging, so events from a stale room leave no trace at all.
        if (!activity.isCurrentRoom(currentRoom)) return
        WKLogUtils.d("rtcdev ----room.events.collect- name: ${event.javaClass.name}")

        when (event) {
            is RoomEvent.Connected -> {
                CallNoiseCancellation.reportStatus()
                RtcDiagnostics.report(
                    activity.applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "room_connected",
                    "connected"
                )
                activity.handleRoomConnected(currentRoom)
            }
            is RoomEvent.Reconnecting -> {
                RtcDiagnostics.report(
                    activity.applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "room_reconnecting",
                    "reconnecting"
                )
                // Saves the audio route and speakerphone choice while reconnecting so
                // restoreAudioAfterReconnect can reapply them once Reconnected arrives.
                activity.callAudioRouter.captureSelection()
                activity.speakerphoneDesiredEnabled = activity.isSpeakerphoneSelected()
            }
            is RoomEvent.Reconnected -> {
                // The disconnect stamp is cleared only when a remote participant is present; in an
                // empty room a running 45-second timer still finds its own stamp and can end the
                // call.
                if (currentRoom.remoteParticipants.isNotEmpty()) {
                    activity.participantDisconnectedAt = 0L
                }
                RtcDiagnostics.report(
                    activity.applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "room_reconnected",
                    "connected"
                )
                activity.restoreAudioAfterReconnect()
                // The video recovery helper is put into its background state first, so the
                // following foreground restore runs after every reconnect.
                activity.videoForegroundRecovery.onBackground()
                activity.restoreVideoAfterForeground()
            }
            is RoomEvent.TrackMuted -> {
                // Only camera mutes trigger a rebind, for any participant; microphone and other
                // sources are ignored.
                if (event.publication.source == Track.Source.CAMERA) {
                    activity.rebindForegroundVideoRenderers(currentRoom)
                }
            }
            is RoomEvent.TrackUnmuted -> {
                if (event.publication.source == Track.Source.CAMERA) {
                    activity.rebindForegroundVideoRenderers(currentRoom)
                }
            }
            is RoomEvent.TrackSubscribed -> {
                if (event.track is VideoTrack) {
                    activity.rebindForegroundVideoRenderers(currentRoom)
                }
            }
            is RoomEvent.TrackPublished -> {
                // When the local microphone is published, the microphone state the activity
                // intends is reapplied to the SDK.
                if (event.participant == currentRoom.localParticipant &&
                    event.publication.source == Track.Source.MICROPHONE
                ) {
                    activity.restoreSdkMicrophoneIntent(currentRoom)
                }
                if (event.publication.track is VideoTrack) {
                    activity.rebindForegroundVideoRenderers(currentRoom)
                }
                val targetId = event.participant.sid
                val localId = activity.localParticipant?.sid
                // A null local sid treats every publisher as remote, so the local participant's
                // own publications also take this branch.
                if (localId == null || targetId != localId) {
                    // Only the first remote publisher becomes the target; later ones skip this
                    // setup but still reach the live and ringing steps below.
                    if (activity.targetParticipant == null) {
                        activity.hasRemoteParticipantJoined = true
                        activity.targetParticipant = event.participant
                        if (activity.callType == 1) {
                            // In a video call the own track is detached from the target view and
                            // the old frame cleared before the remote participant is bound to it.
                            activity.mineVideoTrack?.removeRenderer(activity.wkVBinding.targetRender)
                            activity.wkVBinding.targetRender.clearImage()
                            activity.initTargetRender(event.participant)
                            activity.initFloatWindow(true)
                            // 视频通话时启动保活服务
                            LiveKitManagerV2.getInstance().startKeepLiveService(activity.applicationContext)
                            LiveKitManagerV2.getInstance().startTimeMillis = System.currentTimeMillis()

                        }
                    }
                    if (activity.callType == 1) {
                        // Binds video only for the target; for example, with B as target, a
                        // publication from C skips binding.
                        val targetId = activity.targetParticipant?.sid
                        val currentTargetId = event.participant.sid
                        if (targetId != null && targetId == currentTargetId) {
                            activity.bindRemoteVideoWithFirstFrameCheck(event.participant)
                        }
                    }
                    // Either waits on remote audio through monitorRemoteAudio or calls onLiving at
                    // once.
                    if (activity.requiresRemoteAudioReadiness()) {
                        activity.monitorRemoteAudio()
                    } else {
                        activity.onLiving()
                    }
                    // Remote participant is present, stop ringing
                    GGVideoApplication.getInstance().stopRinging()
                }
                // Runs for every publication, local ones included.
                activity.syncActionStatus()
            }
            is RoomEvent.ParticipantConnected -> {
                activity.hasRemoteParticipantJoined = true
                LiveKitManagerV2.getInstance().peerAccepted = true
                // Zeroing the stamp makes any pending 45-second timer fail its stamp comparison,
                // so the call is not ended.
                activity.participantDisconnectedAt = 0L
                if (activity.targetParticipant == null) {
                    activity.targetParticipant = event.participant
                    if (activity.callType == 1) {
                        activity.mineVideoTrack?.removeRenderer(activity.wkVBinding.targetRender)
                        activity.wkVBinding.targetRender.clearImage()
                        activity.initTargetRender(event.participant)
                        activity.initFloatWindow(true)
                        // 视频通话时启动保活服务
                        LiveKitManagerV2.getInstance().startKeepLiveService(activity.applicationContext)
                        // Unlike TrackPublished, video is bound here without a sid check because
                        // this participant has just become the target.
                        activity.bindRemoteVideoWithFirstFrameCheck(event.participant)
                    }
                }
                if (activity.requiresRemoteAudioReadiness()) {
                    activity.monitorRemoteAudio()
                } else {
                    activity.onLiving()
                }
                // Remote participant is present, stop ringing
                GGVideoApplication.getInstance().stopRinging()
                // The start time is set only once, and only when no audio readiness gating
                // applies; otherwise it is left unset here.
                if (activity.requiresRemoteAudioReadiness().not() && LiveKitManagerV2.getInstance().startTimeMillis == 0L) {
                    LiveKitManagerV2.getInstance().startTimeMillis = System.currentTimeMillis()
                }
                if (activity.callType == 2) {
                    activity.updateGroupParticipantStatus()
                }
            }
            is RoomEvent.ParticipantDisconnected -> {
                // Channel type 2 only refreshes group status and returns, so no disconnect timer
                // or readiness notice happens.
                if (activity.channelType.toInt() == 2) {
                    activity.updateGroupParticipantStatus()
                    return
                }
                if (activity.requiresRemoteAudioReadiness()) {
                    LiveKitManagerV2.getInstance().callMediaReadinessPolicy.onPeerDisconnected()
                }
                // Only the first disconnect starts a timer; further disconnects while the stamp is
                // nonzero start none.
                if (activity.participantDisconnectedAt == 0L) {
                    // elapsedRealtime doubles as the timer's token: a disconnect at 1000 stamps
                    // 1000, and at 46000 the timer proceeds only if the stamp is still 1000.
                    val disconnectedAt = SystemClock.elapsedRealtime()
                    activity.participantDisconnectedAt = disconnectedAt
                    // lifecycleScope cancels the timer when the activity is destroyed.
                    activity.lifecycleScope.launch {
                        delay(45_000L)
                        val stillDisconnected =
                            activity.participantDisconnectedAt == disconnectedAt &&
                                activity.isCurrentRoom(currentRoom) &&
                                currentRoom.remoteParticipants.values.any { it.isSpeaking }.not()
                        if (stillDisconnected) {
                            RtcDiagnostics.report(
                                activity.applicationContext,
                                LiveKitManagerV2.getInstance().roomName,
                                "participant_disconnected_timeout",
                                "disconnected",
                                "remote participant missing for 45s"
                            )
                            activity.exitCalling()
                        }
                    }
                }
            }
            is RoomEvent.Disconnected -> {
                RtcDiagnostics.report(
                    activity.applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "room_disconnected",
                    "disconnected",
                    event.reason.name
                )
                // Only exit the call when no recovery is in progress.
                if (LiveKitManagerV2.getInstance().recoveryBudget.isActive().not()) {
                    activity.exitCalling()
                }
            }
            is RoomEvent.DataReceived -> {
                // Data messages are passed on for peer microphone repair handling.
                activity.handlePeerMicrophoneRepairRequest(currentRoom, event)
            }
            else -> {
                // Every other event type only resyncs the action status.
                activity.syncActionStatus()
            }
        }


    }
}
