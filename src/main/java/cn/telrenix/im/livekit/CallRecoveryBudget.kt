/*
 * Allows one recovery run at a time and caps its attempts. begin fails while a run is active,
 * nextAttempt works only inside a run, and finish ends it.
 */
package cn.telrenix.im.livekit

internal class CallRecoveryBudget(private val maximum: Int) {
    private var active = false
    /**
     * Never reset, so maximum counts attempts across every run of one instance.
     */
    var used: Int = 0
        private set

    @Synchronized
    fun begin(): Boolean {
        if (active) return false
        active = true
        return true
    }

    @Synchronized
    fun nextAttempt(): Boolean {
        if (!active || used >= maximum) return false
        used += 1
        return true
    }

    @Synchronized
    fun finish() {
        active = false
    }

    @Synchronized
    fun isActive(): Boolean = active
}
