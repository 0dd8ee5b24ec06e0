/*
 * Builds at most one shared RNNoiseProcessor for call audio capture and logs its state. processor
 * tries to create it under a lock on the first call only, then keeps returning that instance, or
 * null if the native code would not link. reportStatus reads the same field.
 */
package cn.telrenix.im.livekit

import android.content.Context
import android.util.Log
import io.livekit.android.audio.AudioProcessorInterface

object CallNoiseCancellation {
    private var attempted = false
    private var current: RNNoiseProcessor? = null

    @Synchronized
    fun processor(context: Context): AudioProcessorInterface? {
        // The native processor is only tried once; a missing library leaves noise cancellation off.
        if (!attempted) {
            attempted = true
            current = try {
                RNNoiseProcessor()
            } catch (throwable: LinkageError) {
                Log.w("RongYanRNNoise", "native_unavailable=${throwable.javaClass.simpleName}")
                null
            }
        }
        return current
    }

    /**
     * Before processor runs, or after a failed load, current is null and this logs false and 0.
     */
    fun reportStatus() {
        Log.i(
            "RongYanRNNoise",
            "capture_processor_enabled=${current?.isEnabled() == true} " +
                "processed_frames=${current?.processedFrames ?: 0L}",
        )
    }
}
