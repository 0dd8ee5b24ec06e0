/*
 * Streams the track held by a video publication, following its track property as it changes; a
 * missing publication yields a single null.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Track?>.collectVideoTrack(it: TrackPublication?) {
    emitAll(
        if (it == null) {
            flowOf(null)
        } else {
            it::track.flow
        }
    )
}
