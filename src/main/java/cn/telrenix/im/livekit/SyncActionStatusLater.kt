/*
 * Waits the given delay, then resyncs action status unless the activity is finishing.
 */
package cn.telrenix.im.livekit

import kotlinx.coroutines.delay

internal suspend fun LiveVideoReceivingActivity.syncActionStatusDelayed(
    delayMs: Long
) {
    delay(delayMs)
    if (!isFinishing && !isDestroyed) {
        syncActionStatus()
    }
}
