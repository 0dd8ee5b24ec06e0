/*
 * Adapts a collector of pairs into a collector of track lists by tagging each incoming list with
 * the activity's target participant.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.FlowCollector

internal class TargetParticipantCollector(
    private val collector: FlowCollector<Pair<Participant?, List<Pair<TrackPublication, Track>>>>,
    private val activity: LiveVideoCallingActivity
) : FlowCollector<List<Pair<TrackPublication, Track>>> {
    override suspend fun emit(value: List<Pair<TrackPublication, Track>>) {
        // The participant is read at emit time, so a change to targetParticipant shows up with the
        // next list.
        collector.emit(activity.targetParticipant to value)
    }
}
