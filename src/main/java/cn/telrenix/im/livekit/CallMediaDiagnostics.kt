/*
 * Polls a LiveKit room's WebRTC stats to check whether remote audio is arriving and to log
 * periodic audio diagnostics. Callers may check shouldSample, then call sample. Sample reads
 * subscriber stats at most every 5 seconds and returns a continuity sample. At most every 10
 * seconds it also writes a transport and device summary. The timestamps and first-packet flag are
 * unsynchronized fields, so one instance holds the throttling state for one call. The isCurrent
 * callback is rechecked after each suspension so stale results are dropped.
 */
package cn.telrenix.im.livekit

import android.content.Context
import android.media.AudioManager
import android.os.Build
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.RTCStatsReport

internal class CallMediaDiagnostics {
    /**
     * Starts at 0, so the first sample call also writes a summary whenever nowMs is at least
     * 10,000.
     */
    private var lastSummaryAt = 0L
    /**
     * Null until the first sample call, which lets that call through whatever nowMs is.
     */
    private var lastSampleAt: Long? = null
    /**
     * Makes remote_audio_packets_received fire once per instance.
     */
    private var firstAudioPacketReported = false

    fun shouldSample(nowMs: Long): Boolean =
        lastSampleAt?.let { nowMs - it >= 5_000L } ?: true

    suspend fun sample(context: Context, roomName: String, room: Room, nowMs: Long, isCurrent: () -> Boolean): CallAudioPacketSample? {
        // The timestamp is stored before stats are fetched, so a call that times out or turns
        // stale still counts toward the 5-second gap; calls at 0 and 4,999 ms return null for the
        // second.
        if (lastSampleAt?.let { nowMs - it < 5_000L } == true) return null
        lastSampleAt = nowMs
        // Bridges the stats callback into a deferred; if no report arrives within one second, the
        // sample is skipped.
        val report = withTimeoutOrNull(1_000) {
            val deferred = CompletableDeferred<RTCStatsReport>()
            room.getSubscriberRTCStats { deferred.complete(it) }
            deferred.await()
        } ?: return null
        if (!isCurrent()) return null
        val audioRtp = report.statsMap.values.filter {
            it.type == "inbound-rtp" &&
                (it.members["kind"] == "audio" || it.members["mediaType"] == "audio")
        }
        val current = CallAudioPacketSample.fromStats("inbound", report.timestampUs, audioRtp.map { it.members })
        val packets = current?.packets
        // Continuity is tracked only with exactly one remote participant; with zero or several,
        // remote is null and sampleUsable is false.
        val remote = room.remoteParticipants.values.singleOrNull()
        val trackPublication = remote?.getTrackPublication(Track.Source.MICROPHONE)
        val sampleUsable = audioRtp.size == 1 && room.state == Room.State.CONNECTED &&
            trackPublication != null && trackPublication.subscribed && !trackPublication.muted &&
            trackPublication.track is RemoteAudioTrack
        // Sorting the stat ids keeps the key stable whatever order the stats map yields them in.
        val sampleKey = "${trackPublication?.sid}:${audioRtp.map { it.id }.sorted().joinToString(",")}"
        val continuity = if (sampleUsable) CallAudioPacketSample.fromStats(sampleKey, report.timestampUs, audioRtp.map { it.members }) else null
        if (packets != null && packets > 0 && !firstAudioPacketReported) {
            firstAudioPacketReported = true
            RtcDiagnostics.report(context, roomName, "remote_audio_packets_received", room.state.name.lowercase(), "", "packets=$packets")
        }
        // Within 10 seconds of the last summary, the continuity sample is returned without
        // fetching publisher stats.
        if (nowMs - lastSummaryAt < 10_000L) return continuity
        lastSummaryAt = nowMs
        // A missing publisher report only empties the outbound list; the summary is still written.
        val publisher = withTimeoutOrNull(1_000) {
            val deferred = CompletableDeferred<RTCStatsReport>()
            room.getPublisherRTCStats { deferred.complete(it) }
            deferred.await()
        }
        if (!isCurrent()) return null
        val rtp = summarizeAudioRtp(audioRtp, true)
        // Follows the transport's selectedCandidatePairId to the pair, then its localCandidateId
        // to the local candidate, to log the protocol and candidate type in use.
        val pair = report.statsMap.values.firstNotNullOfOrNull {
            if (it.type == "transport") it.members["selectedCandidatePairId"] as? String else null
        }
        val candidatePair = pair?.let { report.statsMap[it] }
        val candidate = candidatePair?.members?.get("localCandidateId")
            ?.let { report.statsMap[it as? String] }
        val protocol = candidate?.members?.get("protocol")?.toString().orEmpty().take(16)
        val candidateType = candidate?.members?.get("candidateType")?.toString().orEmpty().take(16)
        val outbound = publisher?.statsMap?.values
            ?.filter { it.members["kind"] == "audio" || it.members["mediaType"] == "audio" }
            .orEmpty()
        val statsSummary = CallAudioStatsSummary.describe(
            audioRtp.map { it.members },
            outbound.filter { it.type == "outbound-rtp" }.map { it.members },
            outbound.filter { it.type == "media-source" }.map { it.members },
        )
        val state = deviceState(context, room)
        RtcDiagnostics.report(context, roomName, "audio_transport_sample", room.state.name.lowercase(), "", "packets=${packets ?: "na"};$rtp;protocol=$protocol;candidate=$candidateType;$statsSummary;$state")
        // The room may have changed while the publisher stats were collected.
        return continuity.takeIf {
            // The identity check yields null if the microphone publication was replaced during the
            // publisher fetch.
            room.state == Room.State.CONNECTED &&
                trackPublication != null && trackPublication.subscribed && !trackPublication.muted &&
                trackPublication.track is RemoteAudioTrack &&
                room.remoteParticipants.values.singleOrNull()?.getTrackPublication(Track.Source.MICROPHONE) === trackPublication
        }
    }

    /**
     * Any failure while reading AudioManager or participant state becomes a fixed marker, so the
     * summary is still reported.
     */
    private fun deviceState(context: Context, room: Room): String = try {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // communicationDevice needs API level 31 (S); older devices log na.
        val output = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            manager.communicationDevice?.type?.toString() ?: "none"
        else "na"
        val audioSwitchOutput = (room.audioHandler as? AudioSwitchHandler)
            ?.selectedAudioDevice?.javaClass?.simpleName ?: "unknown"
        "mic_enabled=${room.localParticipant.isMicrophoneEnabled};system_mic_muted=${manager.isMicrophoneMute};audio_mode=${manager.mode};voice_volume=${manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)};voice_volume_max=${manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)};output_type=$output;route=$audioSwitchOutput"
    } catch (_: Throwable) {
        "device_state=unavailable"
    }
}
