/*
 * Switches audio output via flipAudioDevice and updates the speaker icon and label from the device
 * it returns.
 */
package cn.telrenix.im.livekit

/**
 * 切换扬声器状态
 */
internal fun VideoWaitingActivity.updateSpeakerStatus() {
    val currentDevice = flipAudioDevice()
    // Any returned device other than "Speakerphone" counts as speaker off.
    ivSpeakerStatus.isSelected = currentDevice != "Speakerphone"
    if (ivSpeakerStatus.isSelected) {
        tvSpeakerStatus.text = "扬声器已关"
    } else {
        tvSpeakerStatus.text = "扬声器已开"
    }
}
