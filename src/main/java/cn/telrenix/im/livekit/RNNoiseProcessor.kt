/*
 * Plugs a native noise suppressor into the LiveKit audio processing pipeline. The native library
 * is loaded at construction. Each initialize call releases the previous native instance and
 * creates a new one, which is kept as an opaque handle. Frames are then passed in place to the
 * native process call. Methods that touch the handle are synchronized, so reinitialization and
 * frame processing never overlap.
 */
package cn.telrenix.im.livekit

import android.util.Log
import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer

class RNNoiseProcessor : AudioProcessorInterface {
    /**
     * A value of 0 means no native instance exists. isEnabled reports false and processAudio does
     * nothing in that state.
     */
    private var handle = 0L
    private var channels = 1
    @Volatile
    var processedFrames = 0L
        private set

    init {
        System.loadLibrary("rongyan_rnnoise")
    }

    @Synchronized
    override fun isEnabled(): Boolean = handle != 0L

    override fun getName(): String = "rongyan_rnnoise"

    @Synchronized
    override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) {
        destroy(handle)
        channels = numChannels
        // Only mono gets a native instance. With two or more channels the handle stays 0 and audio
        // passes through unchanged.
        handle = if (numChannels == 1) create(sampleRateHz, 1) else 0L
        Log.i("RongYanRNNoise", "initialized=${handle != 0L} rate=$sampleRateHz channels=$numChannels")
    }

    @Synchronized
    override fun resetAudioProcessing(newRate: Int) {
        // Reuses the last channel count, so a rate change keeps the mono or non-mono decision.
        initializeAudioProcessing(newRate, channels)
    }

    @Synchronized
    override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        // Only direct buffers of exactly 480 frames reach native code, on channel 0. The counter
        // advances only when the native call returns true.
        if (handle != 0L && numFrames == 480 && buffer.isDirect && process(handle, 0, numFrames, buffer)) {
            processedFrames += 1
            // Logs on the first processed frame and on every 1000th one after that.
            if (processedFrames == 1L || processedFrames % 1000L == 0L) {
                Log.i("RongYanRNNoise", "processed_frames=$processedFrames")
            }
        }
    }

    private external fun create(rate: Int, channels: Int): Long
    private external fun process(handle: Long, channel: Int, frames: Int, buffer: ByteBuffer): Boolean
    private external fun destroy(handle: Long)
}
