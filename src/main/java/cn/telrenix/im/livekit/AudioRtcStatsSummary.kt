/*
 * Condenses WebRTC audio RTP stats into one key=value line for a direction. summarizeAudioRtp
 * keeps stats of the matching RTP type whose kind, or mediaType when kind is absent, is audio. It
 * then has sumAudioRtp add up each counter across those streams. For example, two inbound audio
 * streams with bytesReceived 1000 and 2500 give "streams=2;bytes=3500;...".
 */
package cn.telrenix.im.livekit

import livekit.org.webrtc.RTCStats

/** 把音频 RTCStats 聚合为一行摘要（分号分隔 key=value）。 */
fun summarizeAudioRtp(stats: Collection<RTCStats>, inbound: Boolean): String {
    val type = if (inbound) "inbound-rtp" else "outbound-rtp"
    val byteKey = if (inbound) "bytesReceived" else "bytesSent"
    val packetKey = if (inbound) "packetsReceived" else "packetsSent"
    val audio = stats.filter { stat ->
        stat.type == type && (stat.members["kind"] ?: stat.members["mediaType"]) == "audio"
    }
    return buildString {
        append("streams=").append(audio.size)
        append(";bytes=").append(sumAudioRtp(audio, byteKey))
        append(";packets=").append(sumAudioRtp(audio, packetKey))
        append(";lost=").append(sumAudioRtp(audio, "packetsLost"))
        append(";samples=").append(sumAudioRtp(audio, "totalSamplesReceived"))
        append(";concealed=").append(sumAudioRtp(audio, "concealedSamples"))
    }
}

private fun sumAudioRtp(audio: List<RTCStats>, key: String): String {
    // With no matching streams, every counter reads na, so the line is streams=0 followed by na
    // values.
    if (audio.isEmpty()) return "na"
    val values = audio.map { (it.members[key] as? Number)?.toDouble() }
    // 任一流缺失该值或不是非负整数时，整体记为 na
    if (values.any { it == null || !it.isFinite() || it < 0.0 || it % 1.0 != 0.0 }) return "na"
    val total = values.filterNotNull().sum()
    // The total is bounded below Long.MAX_VALUE as a double before toLong, so an oversized sum
    // gives na rather than a clamped number.
    return if (total.isFinite() && total < Long.MAX_VALUE.toDouble()) total.toLong().toString() else "na"
}
