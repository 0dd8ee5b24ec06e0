/*
 * Suspends for 100 ms without blocking the caller's thread, then calls
 * restoreAudioReadinessOrVideoCall.
 */
package cn.telrenix.im.livekit

import kotlinx.coroutines.delay

private suspend fun LiveVideoCallingActivity.restoreAudioAfterDelay() {
    delay(100)
    restoreAudioReadinessOrVideoCall()
}
