/*
 * Tags each list of local video tracks with the local participant and forwards the pair
 * downstream. It is the collector that InitMineMappedFlow puts in front of its caller.
 */
package cn.telrenix.im.livekit

import kotlinx.coroutines.flow.FlowCollector

class InitMineMapCollector(
    private val collector: FlowCollector<Pair<io.livekit.android.room.participant.LocalParticipant, List<Pair<io.livekit.android.room.track.TrackPublication, io.livekit.android.room.track.Track>>>>,
    private val localParticipant: io.livekit.android.room.participant.LocalParticipant
) : FlowCollector<List<Pair<io.livekit.android.room.track.TrackPublication, io.livekit.android.room.track.Track>>> {

    override suspend fun emit(value: List<Pair<io.livekit.android.room.track.TrackPublication, io.livekit.android.room.track.Track>>) {
            // Every emission carries the same participant instance, and the list is passed on as
            // received.
            collector.emit(Pair(localParticipant, value))
    }
}
