/*
 * Turns the local audio publication list into a stream of mute states that follows the muted
 * property of the first publication only.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Without an audio publication the local participant counts as muted.
internal suspend fun FlowCollector<Boolean>.collectAudioTrack(it: List<Pair<TrackPublication, *>>) {
    // Later publications in the list are ignored.
    val audioTrack = it.firstOrNull()?.first

    emitAll(
        if (audioTrack != null) {
            audioTrack::muted.flow
        } else flowOf(true)
    )
}
