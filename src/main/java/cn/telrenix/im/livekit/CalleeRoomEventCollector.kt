/*
 * Routes each LiveKit room event from the callee's room flow into the receiving activity, and
 * ignores events once the activity no longer treats this room as current. Connection events report
 * diagnostics and save or restore audio and video state. Track events rebind the video renderers
 * and resync the action status. Participant events set the join flag and the call start time. When
 * a one-to-one peer leaves, a single delayed check starts; it is keyed by a disconnect timestamp
 * stored on the activity and can end the call after a minute. State lives on the activity and on
 * the LiveKitManagerV2 singleton, which this collector reads and writes directly.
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

/**
 * The flow is typed by T, but each value is cast to RoomEvent, so the collector must only be
 * attached to the room's event flow; any value that is not a RoomEvent makes the cast throw.
 */
class CalleeRoomEventCollector<T>(
    private val activity: LiveVideoReceivingActivity,
    private val room: Room,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val event = value as RoomEvent
        // Late events from a room the activity has since replaced are dropped here, before logging
        // and before the fallback sync.
        if (!activity.isCurrentRoom(room)) {
            return
        }
        WKLogUtils.d("devtag ----room.events.collect- name :" + event.javaClass.name)
        when (event) {
            is RoomEvent.Connected -> {
                CallNoiseCancellation.reportStatus()
                RtcDiagnostics.report(activity.applicationContext, activity.roomName, "room_connected", "connected")
                activity.handleRoomConnected(room)
            }
            is RoomEvent.Reconnecting -> {
                RtcDiagnostics.report(activity.applicationContext, activity.roomName, "room_reconnecting", "reconnecting")
                // Remember the current audio route so it can be restored after reconnecting.
                activity.callAudioRouter.captureSelection()
                // The speaker choice is captured together with the router selection, while the
                // route from before the reconnect is still in effect.
                activity.speakerphoneDesiredEnabled = activity.isSpeakerphoneSelected()
            }

            is RoomEvent.Reconnected -> {
                // The disconnect mark is cleared only if a remote peer is present again; otherwise
                // it stays set, so a pending grace check keeps its timestamp.
                if (room.remoteParticipants.isNotEmpty()) {
                    activity.participantDisconnectedAt = 0L
                }
                RtcDiagnostics.report(activity.applicationContext, activity.roomName, "room_reconnected", "connected")
                activity.restoreAudioAfterReconnect()
                // Video recovery is first marked as backgrounded and then restored, so a reconnect
                // goes through the same sequence as a return to the foreground.
                activity.videoForegroundRecovery.onBackground()
                activity.restoreVideoAfterForeground()
            }

            is RoomEvent.TrackMuted -> {
                // Only camera mute changes rebind the renderers; other sources take no action at
                // all and do not reach the fallback sync.
                if (event.publication.source == Track.Source.CAMERA) {
                    activity.rebindForegroundVideoRenderers(room)
                }
            }

            is RoomEvent.TrackUnmuted -> {
                if (event.publication.source == Track.Source.CAMERA) {
                    activity.rebindForegroundVideoRenderers(room)
                }
            }

            is RoomEvent.TrackSubscribed -> {
                if (event.track is VideoTrack) {
                    activity.rebindForegroundVideoRenderers(room)
                }
            }

            is RoomEvent.TrackPublished -> {
                // When the local microphone is published, the SDK microphone intent is reapplied
                // for this room.
                if (event.participant == room.localParticipant &&
                    event.publication.source == Track.Source.MICROPHONE
                ) {
                    activity.restoreSdkMicrophoneIntent(room)
                }
                if (event.publication.track is VideoTrack) {
                    activity.rebindForegroundVideoRenderers(room)
                }
                // Any publication from a participant other than the local one counts as the remote
                // side joining. The start time is set only if remote audio readiness is not
                // required and the start time is still 0, so the first such event wins.
                if (event.participant.sid != activity.localParticipant?.sid) {
                    activity.hasRemoteParticipantJoined = true
                    if (!activity.requiresRemoteAudioReadiness() &&
                        LiveKitManagerV2.getInstance().startTimeMillis == 0L
                    ) {
                        LiveKitManagerV2.getInstance().startTimeMillis = System.currentTimeMillis()
                    }
                }
                activity.syncActionStatus()
            }

            is RoomEvent.ParticipantConnected -> {
                activity.hasRemoteParticipantJoined = true
                // This follows the same rule for setting the start time once as the remote
                // publication branch above.
                if (!activity.requiresRemoteAudioReadiness() &&
                    LiveKitManagerV2.getInstance().startTimeMillis == 0L
                ) {
                    LiveKitManagerV2.getInstance().startTimeMillis = System.currentTimeMillis()
                }
                activity.participantDisconnectedAt = 0L
                activity.syncActionStatus()
                activity.updateGroupParticipantStatus()
            }

            is RoomEvent.Disconnected -> {
                RtcDiagnostics.report(
                    activity.applicationContext,
                    activity.roomName,
                    "room_disconnected",
                    "disconnected",
                    event.reason.name,
                )
                // While the recovery budget is active, the disconnect does not exit the call.
                if (!LiveKitManagerV2.getInstance().recoveryBudget.isActive()) {
                    activity.exitCalling()
                }
            }

            is RoomEvent.DataReceived -> {
                activity.handlePeerMicrophoneRepairRequest(room, event)
            }

            is RoomEvent.ParticipantDisconnected -> {
                // Channel type 2 is a group call.
                if (activity.channelType.toInt() == 2) {
                    activity.updateGroupParticipantStatus()
                } else {
                    // In a one-to-one call that waits for remote audio, the readiness policy is
                    // told that the peer left.
                    if (activity.requiresRemoteAudioReadiness()) {
                        LiveKitManagerV2.getInstance().callMediaReadinessPolicy.onPeerDisconnected()
                    }
                    // Give the peer a finite window to rejoin before ending the call.
                    if (activity.participantDisconnectedAt == 0L) {
                        // Only the first disconnect schedules a check. Later disconnects see a
                        // mark that is not 0 while a check is pending, so they schedule nothing.
                        val disconnectedAt = SystemClock.elapsedRealtime()
                        activity.participantDisconnectedAt = disconnectedAt
                        // The check is launched in the activity's lifecycle scope, so it is
                        // cancelled if the activity is destroyed during the 60 s wait.
                        activity.lifecycleScope.launch {
                            delay(60_000L)
                            // The check is skipped if the activity is already exiting or the
                            // manager now holds a different room object.
                            if (!activity.isExiting && LiveKitManagerV2.getInstance().room === room) {
                                // Both the timestamp this check captured and the activity's
                                // current mark are passed in. They differ if the mark was cleared
                                // or replaced during the wait: for example, 5000 was captured but
                                // the mark is 0 after the peer reconnected.
                                val action = peerGraceAction(
                                    disconnectedAt,
                                    activity.participantDisconnectedAt,
                                    room.state == Room.State.CONNECTED,
                                    room.remoteParticipants.isNotEmpty(),
                                )
                                when (action) {
                                    // Both outcomes clear the mark, so a later peer disconnect can
                                    // schedule a new check.
                                    PeerGraceAction.RECOVERED -> {
                                        activity.participantDisconnectedAt = 0L
                                        RtcDiagnostics.report(
                                            activity.applicationContext,
                                            activity.roomName,
                                            "peer_reconnect_grace_cleared",
                                            "connected",
                                        )
                                    }

                                    PeerGraceAction.END_CALL -> {
                                        activity.participantDisconnectedAt = 0L
                                        RtcDiagnostics.report(
                                            activity.applicationContext,
                                            activity.roomName,
                                            "peer_reconnect_timeout",
                                            "disconnected",
                                            "peer_absent_after_grace",
                                        )
                                        activity.exitCalling()
                                    }

                                    else -> Unit
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                // Event types not listed above only resync the action status.
                activity.syncActionStatus()
            }
        }
    }

}
