/*
 * Rate-limits diagnostic reports: any two reports must be at least 2 s apart, and a repeated state
 * must wait intervalMs; for example, with the default, the same state at 0 and 5000 reports only
 * once.
 */
package cn.telrenix.im.livekit

class CallDiagnosticSamplingPolicy(private val intervalMs: Long = 15_000L) {
    private var lastAt = -1L
    private var lastState: String? = null

    fun shouldReport(nowMs: Long, state: String): Boolean {
        // Before the first report, or if the clock went backwards, elapsed is null and the report
        // goes through.
        val elapsed = nowMs.takeIf { lastAt >= 0L && it >= lastAt }
            ?.let { it - lastAt }
        val tooSoon = elapsed != null && elapsed < 2_000L
        val sameStateTooSoon = state == lastState && elapsed != null && elapsed < intervalMs
        if (tooSoon || sameStateTooSoon) return false
        lastAt = nowMs
        lastState = state
        return true
    }
}
