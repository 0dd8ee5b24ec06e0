/*
 * Callers pass each sample with a wall-clock nowMs. observe returns true once per stall and false
 * otherwise, and a null or out-of-order sample clears the state.
 */
package cn.telrenix.im.livekit

/**
 * 远端音频链路判定器：用 inbound-rtp packetsReceived 是否推进来判断。
 *
 * 同一 streamKey 的连续采样（间隔在 1..maxSampleGapMs 内）中 packet 数不变，
 * 且至少 4 个样本、持续 timeoutMs 以上时，报告一次；packet 推进后重新计时。
 */
class CallAudioPacketWatchdog(
    private val timeoutMs: Long = 20_000,
    private val maxSampleGapMs: Long = 10_000
) {
    private var previous: CallAudioPacketSample? = null
    private var progressAt = 0L
    private var lastSampleAt = 0L
    private var samples = 0
    private var reported = false

    fun observe(sample: CallAudioPacketSample?, nowMs: Long): Boolean {
        val old = previous
        if (sample == null || old != null && sample.timestampUs <= old.timestampUs) {
            reset()
            return false
        }
        // A repeat within the same millisecond (gap 0) or after a gap above maxSampleGapMs counts
        // as new progress. With the defaults, equal samples at 0, 5000, 10000, 15000 and 20000 ms
        // reach count 4 at 15000 ms, when only 15000 ms have passed. At 20000 ms, 20000 >= 20000,
        // so observe returns true.
        val consecutive = old != null && nowMs - lastSampleAt in 1..maxSampleGapMs
        if (consecutive && old?.streamKey == sample.streamKey
            && old?.packets == sample.packets) {
            samples++
        } else {
            progressAt = nowMs
            samples = 1
            reported = false
        }
        previous = sample
        lastSampleAt = nowMs
        if (reported || samples < 4 || nowMs - progressAt < timeoutMs) return false
        reported = true
        return true
    }

    /**
     * progressAt and lastSampleAt are not cleared here. With previous now null, the next observe
     * takes the restart branch and sets both.
     */
    fun reset() {
        previous = null
        samples = 0
        reported = false
    }
}
