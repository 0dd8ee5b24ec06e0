/*
 * Receives the outcome of a leave or end request for a meeting room. It either finishes the
 * meeting or restores the screen so the user can retry.
 */
package cn.telrenix.im.livekit

import com.chat.base.endpoint.EndpointManager
import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse
import com.chat.base.utils.WKToastUtils

class LeaveMeetingListener(private val mode: String, private val activeRoom: String, private val activity: GroupVoiceMeetingActivity) :
    IRequestResultListener<CommonResponse> {
    override fun onSuccess(data: CommonResponse) {
        // Only the "end" mode notifies the room-ended endpoint with the room before finishing.
        if (mode == "end") EndpointManager.getInstance().invoke("group_voice_room_ended", activeRoom)
        activity.finishMeeting()
    }

    override fun onFail(code: Int, msg: String?) {
        // Clearing isLeaving and re-enabling the button allow a retry; a blank message falls back
        // to a host or member default.
        activity.isLeaving = false
        activity.getWkVBinding().leaveButton.isEnabled = true
        if (msg.isNullOrBlank()) WKToastUtils.getInstance()
            .showToast(if (activity.isHost) "结束失败，请重试" else "离开失败，请重试")
        else WKToastUtils.getInstance().showToast(msg)
    }

}
