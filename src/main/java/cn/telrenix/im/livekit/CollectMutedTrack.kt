/*
 * Streams a publication's muted property as it changes, or a single null when there is no
 * publication, so callers can tell absence from unmuted.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Boolean?>.collectMutedTrack(it: TrackPublication?) {
    emitAll(
        if (it == null) {
            flowOf(null)
        } else {
            it::muted.flow
        }
    )
}
