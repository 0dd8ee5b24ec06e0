/*
 * Sends call diagnostics as JSON records to LiveKitModel.reportCallDiagnostic and mirrors selected
 * connection events to logcat. reportRtpStats requests the room's subscriber and publisher WebRTC
 * stats. Each callback forwards a summary through report, but only while stillCurrent is still
 * true. report adds network type, app version, device model and the current stability policy
 * revision to every record. Failures are caught and logged by exception class name only, so
 * diagnostics do not throw into callers.
 */
package cn.telrenix.im.livekit

import android.content.Context
import android.os.Build
import android.util.Log
import cn.telrenix.im.livekit.services.LiveKitModel
import com.alibaba.fastjson.JSONObject
import com.chat.base.utils.WKNetUtil
import io.livekit.android.room.Room
import java.util.Locale

internal object RtcDiagnostics {
    fun reportRtpStats(
        context: Context,
        roomName: String?,
        room: Room,
        stillCurrent: () -> Boolean
    ) {
        // A blank or null room name skips both stats requests.
        if (roomName.isNullOrBlank()) return

        try {
            room.getSubscriberRTCStats { rtcStats ->
                try {
                    // Stats arrive later in a callback. stillCurrent is checked at delivery time,
                    // so stats that arrive after the call is no longer current are dropped.
                    if (stillCurrent()) {
                        report(
                            context,
                            roomName,
                            "audio_rtp_inbound",
                            room.state.toString(),
                            detail = summarizeAudioRtp(rtcStats.statsMap.values, true)
                        )
                    }
                } catch (error: Exception) {
                    // The callbacks carry their own catch blocks because they may run after the
                    // outer try has already finished.
                    Log.w("ZhongheCall", "rtc_inbound_stats_failed: ${error.javaClass.simpleName}")
                }
            }
            room.getPublisherRTCStats { rtcStats ->
                try {
                    if (stillCurrent()) {
                        report(
                            context,
                            roomName,
                            "audio_rtp_outbound",
                            room.state.toString(),
                            detail = summarizeAudioRtp(rtcStats.statsMap.values, false)
                        )
                    }
                } catch (error: Exception) {
                    Log.w("ZhongheCall", "rtc_outbound_stats_failed: ${error.javaClass.simpleName}")
                }
            }
        } catch (error: Exception) {
            Log.w("ZhongheCall", "rtc_stats_failed: ${error.javaClass.simpleName}")
        }
    }

    fun report(
        context: Context,
        roomName: String?,
        eventType: String,
        connectionState: String = "",
        reason: String = "",
        detail: String = ""
    ) {
        // Events without a room name or an event type are dropped entirely.
        if (roomName.isNullOrBlank() || eventType.isBlank()) return

        // Only these event types are also written to logcat. Every accepted event is still sent as
        // a diagnostic.
        val importantEvents = setOf(
            "room_connected",
            "room_reconnecting",
            "room_reconnected",
            "room_disconnected",
            "media_transport_recovery",
            "media_recovery_attempt",
            "media_recovery_wait_network",
            "media_recovery_exhausted",
            "media_transport_recovery_failed",
            "peer_reconnect_timeout",
            "peer_reconnect_grace_cleared"
        )
        if (eventType in importantEvents) {
            // Any character other than letters, digits, underscore or hyphen becomes an
            // underscore, then the text is truncated. For example, "CONNECTED (wifi)" becomes
            // "CONNECTED__wifi_". The JSON record keeps the unsanitized values.
            val safeState = connectionState.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(32)
            val safeReason = reason.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(80)
            Log.i("ZhongheCall", "rtc_event=$eventType;state=$safeState;reason=$safeReason")
        }
        try {
            // A failed package lookup falls into the catch below, and no diagnostic is sent.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            LiveKitModel.getInstance().reportCallDiagnostic(JSONObject().apply {
                put("room_name", roomName)
                put("event_type", eventType)
                put("network_type", networkType(context))
                put("connection_state", connectionState)
                put("disconnect_reason", reason)
                put("client_os", "android")
                // A null versionName still yields a string such as "(45)".
                put("client_version", "${packageInfo.versionName ?: ""}(${packageInfo.versionCode})")
                put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                val policy = LiveKitManagerV2.getInstance().stabilityPolicy
                // The policy prefix comes first and the total is cut to 1000 characters, so an
                // overlong detail loses its tail while the revision is kept.
                put("detail", "policy=${policy.revision};$detail".take(1000))
            })
        } catch (error: Exception) {
            Log.w("ZhongheCall", "diagnostic_send_failed: ${error.javaClass.simpleName}")
        }
    }

    private fun networkType(context: Context): String {
        return try {
            // The lookup is case-insensitive. Any name not listed, such as "4G", maps to
            // "cellular", and a thrown exception maps to "unknown".
            when (WKNetUtil.getNetworkTypeName(context)?.lowercase(Locale.ROOT)) {
                null -> "unknown"
                "wifi" -> "wifi"
                "none", "disconnect" -> "offline"
                "unknown" -> "unknown"
                else -> "cellular"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }
}
