/*
 * Keeps the last observed route and an optional captured one; restore prefers the captured route
 * and resolves it through CallAudioRoutePolicy.
 */
package cn.telrenix.im.livekit

internal class CallAudioRouteState {
    private var desired: String? = null
    private var captured: String? = null

    val hasCapturedRoute: Boolean
        get() = captured != null

    fun observe(selected: String?) {
        desired = selected
    }

    fun capture(selected: String?) {
        captured = selected ?: desired
    }

    fun restore(available: Set<String>): String? {
        val restored = CallAudioRoutePolicy.restore(captured ?: desired, available)
        // Clears the capture only on success, so a failed restore can be retried later.
        if (restored != null) {
            captured = null
            desired = restored
        }
        return restored
    }
}
