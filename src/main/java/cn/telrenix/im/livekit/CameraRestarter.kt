/*
 * Restarts a local camera track's capture, stopping then starting it, when invoked.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.LocalVideoTrack

private class CameraRestarter(private val camera: LocalVideoTrack?) : () -> Unit {
    override fun invoke() {
        // A null track throws IllegalStateException.
        val targetCamera = camera
            ?: error("Enabled camera publication has no local video track")
        targetCamera.stopCapture()
        targetCamera.startCapture()
    }
}
