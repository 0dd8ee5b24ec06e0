package cn.telrenix.im.livekit

import kotlinx.coroutines.delay

internal suspend fun LiveVideoReceivingActivity.syncActionStatusLater(
    delayMs: Long
) {
    delay(delayMs)
    // The activity may have closed during the delay.
    if (!isFinishing && !isDestroyed) {
        syncActionStatus()
    }
}
