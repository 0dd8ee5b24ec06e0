/*
 * Hides or shows the remote or local video view by mute state and showModal; a null mute state
 * counts as unmuted, and unmuting always re-shows mineRender.
 */
package cn.telrenix.im.livekit

import android.view.View
import kotlinx.coroutines.delay

/** 根据静音状态切换目标画面或本地画面的可见性。 */
internal suspend fun LiveVideoReceivingActivity.applyMuteVisibility(muted: Boolean?) {
    if (muted == true) {
        if (showModal==0) wkVBinding.targetRender.visibility = View.INVISIBLE
        else mineRender?.visibility=View.INVISIBLE
    } else {
        if (showModal==0) {
            wkVBinding.targetRender.visibility = View.VISIBLE
            delay(100L)
        }
        mineRender?.visibility=View.VISIBLE
    }
}
