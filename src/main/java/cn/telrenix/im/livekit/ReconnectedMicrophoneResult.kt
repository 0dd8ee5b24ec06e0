package cn.telrenix.im.livekit

import io.livekit.android.room.track.LocalTrackPublication

enum class ReconnectedMicrophoneResult { NO_PUBLICATION, UNCHANGED, APPLIED, SUPERSEDED }

/**
 * After a reconnect, brings each microphone publication back to the user's intent: apply(publication, enabled)
 * runs for each publication whose mute state disagrees with desiredEnabled.
 */
fun reconcileReconnectedMicrophone(
    publications: List<LocalTrackPublication>,
    desiredEnabled: Boolean,
    shouldContinue: () -> Boolean,
    apply: (LocalTrackPublication, Boolean) -> Unit,
): ReconnectedMicrophoneResult {
    if (!shouldContinue()) return ReconnectedMicrophoneResult.SUPERSEDED
    if (publications.isEmpty()) return ReconnectedMicrophoneResult.NO_PUBLICATION
    var applied = false
    for (publication in publications) {
        if (!shouldContinue()) return ReconnectedMicrophoneResult.SUPERSEDED
        if (publication.muted == desiredEnabled) {
            apply(publication, desiredEnabled)
            applied = true
        }
    }
    return if (applied) ReconnectedMicrophoneResult.APPLIED else ReconnectedMicrophoneResult.UNCHANGED
}
