/*
 * Flips the audio device, then corrects the speaker button and label only when the resulting route
 * differs from newIsSpeaker.
 */
package cn.telrenix.im.livekit

internal class SpeakerStatusUpdater(
    private val activity: VideoCallingActivity,
    private val newIsSpeaker: Boolean
) {
    fun run() {
        val actualIsSpeaker = activity.flipAudioDevice() == "Speakerphone"
        if (actualIsSpeaker != newIsSpeaker) {
            activity.ivSpeakerStatus.isSelected = actualIsSpeaker
            activity.tvSpeakerStatus.text = if (actualIsSpeaker) "扬声器已开" else "扬声器已关"
        }
    }
}
