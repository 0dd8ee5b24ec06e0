/*
 * Builds a sample by adding up packetsReceived across all rows. It returns null for an empty key,
 * a non-finite or non-positive timestamp, or no rows. It also returns null when any row's value is
 * missing, negative, fractional, non-finite, or would overflow the running total.
 */
package cn.telrenix.im.livekit

/** 某一采样时刻的远端 inbound 音频 packetsReceived 累计值（所有行求和）。 */
data class CallAudioPacketSample(
    val streamKey: String,
    val packets: Long,
    val timestampUs: Double
) {
    companion object {
        fun fromStats(
            streamKey: String, timestampUs: Double, rows: List<Map<String, Any>>
        ): CallAudioPacketSample? {
            if (streamKey.isEmpty() || !timestampUs.isFinite() || timestampUs <= 0
                || rows.isEmpty()) return null
            var packets = 0L
            for (row in rows) {
                val value = (row["packetsReceived"] as? Number)?.toDouble() ?: return null
                if (!value.isFinite() || value < 0 || value >= Long.MAX_VALUE.toDouble()
                    || value % 1.0 != 0.0) return null
                val delta = value.toLong()
                // The check runs before the addition, so packets never wraps past Long.MAX_VALUE.
                if (delta > Long.MAX_VALUE - packets) return null
                packets += delta
            }
            return CallAudioPacketSample(streamKey, packets, timestampUs)
        }
    }
}
