/*
 * Flips the local microphone, reports the new mute state for roomName to the server, and redraws
 * the controls. It does nothing without a room or a local participant.
 */
package cn.telrenix.im.livekit

import cn.telrenix.im.livekit.services.LiveKitModel

import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse

internal suspend fun GroupVoiceMeetingActivity.toggleMicrophone() {
    val active = room ?: return
    val local = active.localParticipant ?: return
    local.setMicrophoneEnabled(!local.isMicrophoneEnabled)

    // The mute flag is read after the toggle, so it reflects the new state; the request's result
    // is ignored.
    LiveKitModel.getInstance()
        .updateGroupMemberMute(
            roomName,
            !local.isMicrophoneEnabled,
            object : IRequestResultListener<CommonResponse> {
                override fun onSuccess(data: CommonResponse) {

                }

                override fun onFail(code: Int, msg: String?) {

                }

            }
        )

    renderControls()
}
