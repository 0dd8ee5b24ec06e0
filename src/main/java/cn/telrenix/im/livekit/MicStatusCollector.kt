/*
 * Mirrors the local microphone flag onto the activity's mic icon and label, logging each value it
 * receives.
 */
package cn.telrenix.im.livekit

import com.chat.base.utils.WKLogUtils
import kotlinx.coroutines.flow.FlowCollector

/**
 * 麦克风状态收集器
 */
internal class MicStatusCollector(
    private val activity: VideoWaitingActivity
) : FlowCollector<Boolean> {
    
    override suspend fun emit(audio: Boolean) {
        WKLogUtils.d("tracer -localParticipant--audio-- $audio")
        // A true value selects the icon and shows the mic-off label; false shows the mic-on label.
        activity.ivMicStatus.isSelected = audio
        if (audio) {
            activity.tvMicStatus.text = "麦克风已关"
        } else {
            activity.tvMicStatus.text = "麦克风已开"
        }
    }
}
