/*
 * Builds a cold flow: each collect subscribes afresh to the wrapped track-list flow and emits
 * every list paired with the local participant through ParticipantTracksCollector. Its element
 * type matches what emitCameraTrack takes.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.FlowCollector

/**
 * 参与者轨道流
 */
internal class ParticipantTracksFlow(
    private val tracksFlow: kotlinx.coroutines.flow.Flow<List<Pair<TrackPublication, Track>>>,
    private val localParticipant: LocalParticipant
) : kotlinx.coroutines.flow.Flow<Pair<LocalParticipant, List<Pair<TrackPublication, Track>>>> {
    
    override suspend fun collect(flowCollector: FlowCollector<Pair<LocalParticipant, List<Pair<TrackPublication, Track>>>>) {
        // Collection ends or fails exactly when the wrapped flow does.
        tracksFlow.collect(ParticipantTracksCollector(flowCollector, localParticipant))
    }
}
