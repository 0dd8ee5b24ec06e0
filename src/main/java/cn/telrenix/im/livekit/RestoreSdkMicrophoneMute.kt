/*
 * Writes the given muted value straight onto a local track publication, packaged as a reusable
 * two-argument function.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.LocalTrackPublication

private object RestoreSdkMicrophoneMute : Function2<LocalTrackPublication, Boolean, Unit> {
    override fun invoke(publication: LocalTrackPublication, muted: Boolean) {
        publication.muted = muted
    }
}
