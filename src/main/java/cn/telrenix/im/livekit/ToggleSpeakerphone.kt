/*
 * Toggles audio output, records whether speakerphone was chosen, and always schedules a delayed
 * status sync.
 */
package cn.telrenix.im.livekit

import com.twilio.audioswitch.AudioDevice

internal fun LiveVideoReceivingActivity.toggleSpeakerphone() {
    try {
        speakerphoneDesiredEnabled = callAudioRouter.toggleOutput() is AudioDevice.Speakerphone
    } finally {
        syncActionStatusLater(200)
    }
}
