/*
 * Wraps a flow of publication-track pair lists so each emitted list is paired with the participant
 * held in targetParticipant. The reference is read on every emission rather than when the wrapper
 * is built, so reassigning its element changes the participant in later pairs.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class RemoteParticipantPairFlow(
        private val flow: Flow<List<Pair<TrackPublication, Track>>>,
        private val targetParticipant: Ref.ObjectRef<RemoteParticipant>
) : Flow<Pair<RemoteParticipant, List<Pair<TrackPublication, Track>>>> {

    override suspend fun collect(
            collector: FlowCollector<Pair<RemoteParticipant, List<Pair<TrackPublication, Track>>>>
    ) {
        // Each call to collect subscribes to the wrapped flow afresh and suspends until that flow
        // completes.
        flow.collect(
                object : FlowCollector<List<Pair<TrackPublication, Track>>> {
                    override suspend fun emit(value: List<Pair<TrackPublication, Track>>) {
                        collector.emit(targetParticipant.element to value)
                    }
                })
    }
}
