/*
 * Wraps a flow of remote track lists and pairs each list with the participant that
 * targetParticipant holds when that list arrives. The reference is read again for every emission,
 * so changing its element redirects later pairs without rebuilding the flow.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * 将远端视频轨道列表流映射为「目标远端参与者 + 视频轨道列表」。
 */
internal class LiveVideoReceivingActivityInitTargetRenderMap(
        private val source: Flow<List<Pair<TrackPublication, Track?>>>,
        private val targetParticipant: Ref.ObjectRef<RemoteParticipant>,
) : Flow<Pair<RemoteParticipant, List<Pair<TrackPublication, Track?>>>> {

    override suspend fun collect(
            collector: FlowCollector<Pair<RemoteParticipant, List<Pair<TrackPublication, Track?>>>>,
    ) {
        var latest: Pair<RemoteParticipant, List<Pair<TrackPublication, Track?>>>? = null
        source.collect { tracks ->
            latest = targetParticipant.element to tracks
            collector.emit(latest!!)
        }
    }
}
