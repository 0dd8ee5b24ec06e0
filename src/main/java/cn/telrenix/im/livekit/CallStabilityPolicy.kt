/*
 * Turns an optional server config into call stability settings: a missing config or an unknown
 * schema gives the built-in defaults, and otherwise each field is cleaned or clamped into a fixed
 * range.
 */
package cn.telrenix.im.livekit

import com.chat.base.entity.CallStabilityConfig

/** Server-controlled call stability knobs. */
data class CallStabilityPolicy(
    val revision: String = "local-v1",
    val enabled: Boolean = true,
    val connectTimeoutMs: Long = 15_000L,
    val reconnectTimeoutMs: Long = 12_000L,
    val audioWaitMs: Long = 10_000L,
    val maxRecoveries: Int = 2,
    val peerRepairTimeoutMs: Long = 1_000L,
) {
    companion object {
        fun from(config: CallStabilityConfig?): CallStabilityPolicy {
            if (config == null || config.schema != 1) return CallStabilityPolicy()
            // Keeps at most 64 characters and turns any character outside letters, digits,
            // underscore, dot and hyphen into an underscore, so "v 2/x" becomes "v_2_x"; a null
            // revision becomes "server-v1".
            val revision = config.revision?.take(64)?.replace(Regex("[^a-zA-Z0-9_.-]"), "_")
                ?: "server-v1"
            return CallStabilityPolicy(
                revision = revision,
                enabled = config.enabled ?: true,
                connectTimeoutMs = config.connect_timeout_ms.bounded(15_000L, 10_000L, 25_000L),
                reconnectTimeoutMs = config.reconnect_timeout_ms.bounded(12_000L, 8_000L, 25_000L),
                audioWaitMs = config.audio_wait_ms.bounded(10_000L, 8_000L, 20_000L),
                maxRecoveries = config.max_recoveries?.coerceIn(0, 3) ?: 2,
                peerRepairTimeoutMs = config.peer_repair_timeout_ms.bounded(1_000L, 300L, 2_000L),
            )
        }

        /** Clamps a configured value into [min, max]; a missing value uses the fallback as is. */
        private fun Int?.bounded(fallback: Long, min: Long, max: Long): Long {
            // For example, a connect_timeout_ms of 30000 is clamped to 25000 and 5000 is raised to
            // 10000.
            return this?.toLong()?.coerceIn(min, max) ?: fallback
        }
    }
}
