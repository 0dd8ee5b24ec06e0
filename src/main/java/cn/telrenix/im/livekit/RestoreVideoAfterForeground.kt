/*
 * Restarts capture on a camera track by stopping and then starting it; a null track throws
 * IllegalStateException through checkNotNull.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.LocalVideoTrack

internal class RestoreVideoAfterForeground(private val camera: LocalVideoTrack?) : Function0<Unit> {
    override fun invoke() {
        val track = checkNotNull(camera) { "Enabled camera publication has no local video track" }
        track.stopCapture()
        track.startCapture()
    }
}
