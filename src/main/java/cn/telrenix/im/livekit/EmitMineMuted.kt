/*
 * Forwards a track publication's muted state into the calling flow collector.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun FlowCollector<Boolean?>.emitMineMuted(it: TrackPublication?) {
    // A null publication yields exactly one null, never a muted value.
    val trackPublicationFlow = if (it == null) flowOf(null) else it::muted.flow
    this.emitAll(trackPublicationFlow)
}
