/*
 * Drives the activity's microphone status from the local participant's first audio publication,
 * handing each muted value to a MicStatusCollector.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

suspend fun VideoWaitingActivity.initMineTracks(localParticipant: LocalParticipant) {
    // transformLatest cancels the previous muted flow whenever the publication list changes, so
    // only the newest first entry reports.
    localParticipant::audioTrackPublications.flow.transformLatest { publications ->
        // Without an audio publication the microphone counts as muted
        val audioTrack = publications.firstOrNull()?.first
        val trackFlow = if (audioTrack != null) audioTrack::muted.flow else flowOf(true)
        emitAll(trackFlow)
    }.collect(MicStatusCollector(this))

}
