/*
 * Turns a nullable publication into a flow of its track.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class InitRemoteFlatMapLatestOrNull {
    suspend fun FlowCollector<Track?>.invoke(publication: TrackPublication?) {
        // A missing publication becomes a single null; otherwise the flow follows later changes to
        // the publication's track property.
        emitAll(if (publication == null) flowOf(null) else publication::track.flow)
    }
}
