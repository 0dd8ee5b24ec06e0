/*
 * Adapts a stream of track lists by pairing each list with one fixed local participant, forwarding
 * exactly one pair per upstream list.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.FlowCollector

/**
 * 参与者轨道收集器
 */
internal class ParticipantTracksCollector(
    private val flowCollector: FlowCollector<Pair<LocalParticipant, List<Pair<TrackPublication, Track>>>>,
    private val localParticipant: LocalParticipant
) : FlowCollector<List<Pair<TrackPublication, Track>>> {
    
    override suspend fun emit(value: List<Pair<TrackPublication, Track>>) {
        // Suspends until downstream has handled the pair, so upstream backpressure is kept.
        flowCollector.emit(localParticipant to value)
    }
}
