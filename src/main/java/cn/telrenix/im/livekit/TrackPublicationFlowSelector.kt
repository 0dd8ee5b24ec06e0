/*
 * Turns a publication into a flow of its track: a single null when there is no publication,
 * otherwise the track property's updates.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Track?>.selectRemoteVideoTrackFlow(
        pub: TrackPublication?
) {

    // emitAll suspends until the chosen flow completes, forwarding each value to the receiver.
    emitAll(if (pub == null) flowOf(null) else pub::track.flow)
}
