/*
 * Sets the muted flag directly on a local publication, as a shared two-argument function.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.LocalTrackPublication

private object SdkMicrophoneMuteSetter : (LocalTrackPublication, Boolean) -> Unit {
    override fun invoke(publication: LocalTrackPublication, muted: Boolean) {
        publication.muted = muted
    }
}
