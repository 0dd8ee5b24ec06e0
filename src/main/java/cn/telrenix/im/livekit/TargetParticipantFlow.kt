/*
 * Wraps an upstream flow of track lists so that collectors receive each list paired with the
 * activity's current target participant. This is the same pair shape that collectCameraPublication
 * takes.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TargetParticipantFlow(
    private val upstream: Flow<List<Pair<TrackPublication, Track>>>,
    private val activity: LiveVideoCallingActivity
) : Flow<Pair<Participant?, List<Pair<TrackPublication, Track>>>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<Participant?, List<Pair<TrackPublication, Track>>>>
    ) {
        // Each collect call subscribes upstream anew through a fresh TargetParticipantCollector,
        // and errors pass straight through.
        upstream.collect(TargetParticipantCollector(collector, activity))
    }
}
