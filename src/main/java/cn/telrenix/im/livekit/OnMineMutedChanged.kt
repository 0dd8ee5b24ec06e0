/*
 * Hides the local video view while the muted value is true and shows it otherwise.
 */
package cn.telrenix.im.livekit

import android.view.View
import com.chat.base.utils.WKLogUtils

suspend fun VideoWaitingActivity.onMineMutedChanged(it: Boolean?) {
    WKLogUtils.d("dev ---initMine videoTrackPubFlow collectLatest-- $it")
    mineRender.visibility = if (it == true) View.INVISIBLE else View.VISIBLE
    // Raises the view above its siblings in its parent.
    mineRender.bringToFront()
}
