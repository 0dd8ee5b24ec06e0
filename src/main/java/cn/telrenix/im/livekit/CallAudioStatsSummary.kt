/*
 * Builds a one-line summary of inbound, outbound and audio-source stat rows as semicolon-joined
 * key=value pairs. Each value is either summed across the rows or, for levels, their maximum, and
 * any field that can't be computed cleanly prints "na".
 */
package cn.telrenix.im.livekit

import java.util.Locale

object CallAudioStatsSummary {
    fun describe(
        inbound: List<Map<String, Any?>>,
        outbound: List<Map<String, Any?>>,
        sources: List<Map<String, Any?>>
    ) = listOf(
        "rx_energy=${number(inbound, "totalAudioEnergy")}",
        "rx_level=${number(inbound, "audioLevel", maximum = true)}",
        "rx_samples_s=${number(inbound, "totalSamplesDuration")}",
        "rx_concealed=${number(inbound, "concealedSamples", integer = true)}",
        "tx_packets=${number(outbound, "packetsSent", integer = true)}",
        "tx_bytes=${number(outbound, "bytesSent", integer = true)}",
        "tx_energy=${number(sources, "totalAudioEnergy")}",
        "tx_level=${number(sources, "audioLevel", maximum = true)}",
        "tx_samples_s=${number(sources, "totalSamplesDuration")}"
    ).joinToString(";")

    private fun number(
        rows: List<Map<String, Any?>>,
        key: String,
        maximum: Boolean = false,
        integer: Boolean = false
    ): String {
        if (rows.isEmpty()) return "na"
        // The return inside onEach exits number itself, so one missing, negative, NaN or infinite
        // value, or a fractional or overflowing integer field, makes the whole field "na"; for
        // example, packetsSent values 10 and 12.5 give "na", while 10 and 12 give "22".
        val values = rows.map { (it[key] as? Number)?.toDouble() }.onEach { value ->
            if (value == null || value.isInfinite() || value.isNaN() || value < 0 ||
                integer &&
                (value % 1.0 != 0.0 || value >= Long.MAX_VALUE.toDouble())
            ) return "na"
        }.filterNotNull()
        // The !! holds because rows is non-empty and any null value has already returned.
        val value = if (maximum) values.maxOrNull()!! else values.sum()
        return when {
            !value.isFinite() -> "na"
            // The sum of valid values can still reach the Long limit, so integer output is checked
            // again.
            integer && value >= Long.MAX_VALUE.toDouble() -> "na"
            integer -> value.toLong().toString()
            else -> "%.6f".format(Locale.ROOT, value)
        }
    }
}
