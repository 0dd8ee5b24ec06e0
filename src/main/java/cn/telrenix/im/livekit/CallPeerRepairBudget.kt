/*
 * Caps peer repairs, two by default. tryAcquire grants one per call until used reaches maximum,
 * and reset zeroes the count and can change the cap.
 */
package cn.telrenix.im.livekit

internal class CallPeerRepairBudget(
    private var maximum: Int = 2,
) {
    var used: Int = 0
        private set

    @Synchronized
    fun tryAcquire(): Boolean {
        if (used >= maximum) return false
        used += 1
        return true
    }

    @Synchronized
    fun reset(maximum: Int = this.maximum) {
        this.maximum = maximum
        used = 0
    }
}
