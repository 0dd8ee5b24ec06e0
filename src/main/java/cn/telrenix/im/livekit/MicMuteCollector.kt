/*
 * Mirrors microphone mute state onto the mic button and label. A true value means muted, so the
 * button is selected and the label says the mic is off.
 */
package cn.telrenix.im.livekit

import com.chat.base.utils.WKLogUtils
import kotlinx.coroutines.flow.FlowCollector

internal class MicMuteCollector(private val activity: VideoCallingActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        WKLogUtils.d("dev - localParticipant audioTrack--- " + value)
        activity.ivMicStatus.isSelected = value
        if (value) {
            activity.tvMicStatus.text = "麦克风已关"
        } else {
            activity.tvMicStatus.text = "麦克风已开"
        }

    }
}
