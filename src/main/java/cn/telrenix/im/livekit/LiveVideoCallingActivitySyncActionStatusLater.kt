/*
 * Waits delayMs, then syncs status only while the activity is still alive.
 */
package cn.telrenix.im.livekit

import kotlinx.coroutines.delay

/** 延迟同步状态 */
internal suspend fun LiveVideoCallingActivity.syncActionStatusLater(delayMs: Long) {
    delay(delayMs)
    if (!isFinishing && !isDestroyed) {
        syncActionStatus()
    }
}
