/*
 * Pairs each emitted video track list with the participant held in a shared reference.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InitRemoteMapFlow(
    private val source: Flow<List<Pair<TrackPublication, Track>>>,
    private val targetParticipant: Ref.ObjectRef<RemoteParticipant>
) : Flow<Pair<RemoteParticipant, List<Pair<TrackPublication, Track>>>> {
    override suspend fun collect(collector: FlowCollector<Pair<RemoteParticipant, List<Pair<TrackPublication, Track>>>>) {
        // The reference is read on each emit rather than at construction, so a participant stored
        // in it later is used for the lists that follow.
        source.collect { videoTracks -> collector.emit(targetParticipant.element to videoTracks) }
    }
}
