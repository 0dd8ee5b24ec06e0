/*
 * Feeds the local participant's audio mute state, as it changes, into a MicMuteCollector for this
 * activity.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.transformLatest

internal suspend fun VideoCallingActivity.collectMineAudio(localParticipant: LocalParticipant) {
    localParticipant::audioTrackPublications.flow
        .transformLatest { collectAudioTrack(it) }
        .collect(MicMuteCollector(this))
}
