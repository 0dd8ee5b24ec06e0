/*
 * Chooses an audio route: a still-available desired route wins, else the first available in
 * bluetooth, wired, speaker, earpiece order, else null.
 */
package cn.telrenix.im.livekit

internal object CallAudioRoutePolicy {
    private val order = listOf(
        "bluetooth",
        "wired",
        "speaker",
        "earpiece",
    )

    fun preferred(available: Set<String>): String? =
        order.firstOrNull { it in available }

    fun restore(desired: String?, available: Set<String>): String? =
        desired?.takeIf { it in available } ?: preferred(available)
}
