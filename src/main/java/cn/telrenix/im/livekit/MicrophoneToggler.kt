/*
 * Sets the local microphone to the state the caller passes in. No toggling happens here.
 */
package cn.telrenix.im.livekit

internal class MicrophoneToggler(private val activity: VideoCallingActivity, private val newState: Boolean) {
    suspend fun run() {
        activity.localParticipant.setMicrophoneEnabled(newState)
    }
}
