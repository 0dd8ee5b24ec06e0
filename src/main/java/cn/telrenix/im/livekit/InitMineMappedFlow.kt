/*
 * Exposes the track-list flow as a cold flow of pairs. Each collect starts a new collection of
 * source, and its element type is exactly what InitMineFlatMapTransform takes.
 */
package cn.telrenix.im.livekit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将 videoTracks 变化映射为 (localParticipant, videoTracks) 的包装 Flow
 */
class InitMineMappedFlow(
    private val source: Flow<List<Pair<io.livekit.android.room.track.TrackPublication, io.livekit.android.room.track.Track>>>,
    private val localParticipant: io.livekit.android.room.participant.LocalParticipant
) : Flow<Pair<io.livekit.android.room.participant.LocalParticipant, List<Pair<io.livekit.android.room.track.TrackPublication, io.livekit.android.room.track.Track>>>> {
    /**
     * This completes or throws exactly when source does. Nothing is buffered, so each source
     * emission suspends until the downstream collector has handled it.
     */
    override suspend fun collect(collector: FlowCollector<Pair<io.livekit.android.room.participant.LocalParticipant, List<Pair<io.livekit.android.room.track.TrackPublication, io.livekit.android.room.track.Track>>>>) {
        source.collect(InitMineMapCollector(collector, localParticipant))
    }
}
