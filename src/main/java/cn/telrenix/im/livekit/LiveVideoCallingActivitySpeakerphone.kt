/*
 * Switches the audio output through the call router and records whether the speakerphone is now
 * active.
 */
package cn.telrenix.im.livekit

import com.twilio.audioswitch.AudioDevice

internal fun LiveVideoCallingActivity.toggleSpeakerphone() {
    try {
        val activeOutput = callAudioRouter.toggleOutput()
        speakerphoneDesiredEnabled = activeOutput is AudioDevice.Speakerphone
    } finally {
        syncActionStatusLater(200)
    }
}
