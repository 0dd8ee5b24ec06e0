/*
 * Tests the pure call rules that the call screens rest on, using fixed millisecond timestamps
 * instead of a clock, so each rule can be traced by numbers. Most tests build one policy, budget
 * or watchdog and feed it a sequence of events and times. They assert the returned action or
 * boolean after each step, and the order matters because these objects keep state between calls.
 * The static guards and the peer grace check are given single inputs instead.
 */
package cn.telrenix.im.livekit

import com.chat.base.entity.CallStabilityConfig
import com.elvirex.im.local.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The call rules that the call screens rest on: stability settings, recovery budgets and windows, watchdogs, guards. */
@RunWith(AppTestRunner::class)
class CallRulesTest {

    @Test
    fun stabilityPolicyTakesOnlySchemaOneAndClampsEachValue() {
        // A config with schema 2 is ignored entirely and yields the default policy, even with
        // other fields set.
        assertEquals(CallStabilityPolicy(), CallStabilityPolicy.from(CallStabilityConfig().apply { schema = 2; max_recoveries = 3 }))
        val policy = CallStabilityPolicy.from(CallStabilityConfig().apply {
            schema = 1; revision = "v 2/b"; enabled = false; connect_timeout_ms = 5_000
            audio_wait_ms = 90_000; max_recoveries = 9; peer_repair_timeout_ms = null
        })
        // The space and the slash in "v 2/b" each become an underscore.
        assertEquals("v_2_b", policy.revision)
        assertFalse(policy.enabled)
        // Out-of-range values are clamped: a connect timeout of 5,000 rises to 10,000, an audio
        // wait of 90,000 falls to 20,000, and 9 recoveries become 3.
        assertEquals(10_000L, policy.connectTimeoutMs)
        assertEquals(20_000L, policy.audioWaitMs)
        assertEquals(3, policy.maxRecoveries)
        // A null repair timeout falls back to 1,000 ms.
        assertEquals(1_000L, policy.peerRepairTimeoutMs)
    }

    @Test
    fun recoveryBudgetRunsOneRecoveryAtATimeAndCapsAttemptsOverAll() {
        val budget = CallRecoveryBudget(2)
        // No attempt is granted before a recovery has begun.
        assertFalse(budget.nextAttempt())
        assertTrue(budget.begin())
        // A second begin fails while the first recovery is still active.
        assertFalse(budget.begin())
        assertTrue(budget.nextAttempt())
        budget.finish()
        assertFalse(budget.isActive())
        // After finish, a new recovery can begin, but it shares the total of two attempts. The
        // first recovery used one, so only one more is granted here.
        assertTrue(budget.begin())
        assertTrue(budget.nextAttempt())
        assertFalse(budget.nextAttempt())
    }

    @Test
    fun recoveryWindowWaitsForASettledNetworkSpacesAttemptsAndExpires() {
        val window = CallRecoveryWindow(0L)
        // The window starts at 0. An offline sample waits, and the first online sample at 1,000 ms
        // also waits.
        assertEquals(RecoveryNetworkAction.WAIT, window.action(false, 100L))
        assertEquals(RecoveryNetworkAction.WAIT, window.action(true, 1_000L))
        // The network is still online at 2,000 ms, so an attempt is allowed.
        assertEquals(RecoveryNetworkAction.ATTEMPT, window.action(true, 2_000L))
        window.attemptStarted(2_000L)
        // Attempts are spaced 2,000 ms apart: from 2,000, a time of 3,999 waits and 4,000
        // attempts.
        assertEquals(RecoveryNetworkAction.WAIT, window.action(true, 3_999L))
        assertEquals(RecoveryNetworkAction.ATTEMPT, window.action(true, 4_000L))
        assertEquals(RecoveryNetworkAction.WAIT, window.action(false, 5_000L))
        // After the drop at 5,000, the return of the network at 5,500 still waits.
        assertEquals(RecoveryNetworkAction.WAIT, window.action(true, 5_500L))
        assertEquals(0L, window.remainingMs(30_000L))
        // At 30,000 ms after the start, no time remains and the window expires even though the
        // network is up.
        assertEquals(RecoveryNetworkAction.EXPIRED, window.action(true, 30_000L))
    }

    @Test
    fun peerRepairBudgetAllowsItsMaximumUntilReset() {
        val budget = CallPeerRepairBudget(1)
        assertTrue(budget.tryAcquire())
        assertFalse(budget.tryAcquire())
        // reset both restores the budget and sets a new maximum, here two.
        budget.reset(2)
        assertTrue(budget.tryAcquire())
        assertTrue(budget.tryAcquire())
        assertFalse(budget.tryAcquire())
    }

    @Test
    fun audioRoutePrefersHeadsetsAndRestoresTheChosenRouteWhileItExists() {
        // Bluetooth is chosen over wired and earpiece, and speaker over earpiece.
        assertEquals("bluetooth", CallAudioRoutePolicy.preferred(setOf("earpiece", "wired", "bluetooth")))
        assertEquals("speaker", CallAudioRoutePolicy.preferred(setOf("earpiece", "speaker")))
        assertNull(CallAudioRoutePolicy.preferred(emptySet()))
        assertEquals("earpiece", CallAudioRoutePolicy.restore("earpiece", setOf("earpiece", "wired")))
        // The saved route is kept only while it is still present. Once bluetooth is gone, wired is
        // picked from the routes left.
        assertEquals("wired", CallAudioRoutePolicy.restore("bluetooth", setOf("earpiece", "wired")))
    }

    @Test
    fun mediaReadinessRequestsRecoveryOnceAfterTheWaitAndNotWhileThePeerIsMuted() {
        val policy = CallMediaReadinessPolicy(8_000L)
        // With an 8,000 ms wait and the peer connected at 1,000, 8,999 is too early and 9,000
        // requests recovery.
        assertEquals(CallMediaReadinessAction.NONE, policy.onPeerConnected(1_000L))
        assertEquals(CallMediaReadinessAction.NONE, policy.evaluate(8_999L))
        assertEquals(CallMediaReadinessAction.REQUEST_RECOVERY, policy.evaluate(9_000L))
        // The request is made only once: a later evaluation returns NONE.
        assertEquals(CallMediaReadinessAction.NONE, policy.evaluate(20_000L))

        val muted = CallMediaReadinessPolicy(8_000L)
        muted.onPeerConnected(0L)
        // Audio flagged true here, as a mute, blocks recovery however long it lasts.
        muted.onRemoteAudioUnavailable(1_000L, true)
        assertEquals(CallMediaReadinessAction.NONE, muted.evaluate(50_000L))
        // An unflagged loss at 50,000 starts a new 8,000 ms wait, which ends at 58,000.
        muted.onRemoteAudioUnavailable(50_000L, false)
        assertEquals(CallMediaReadinessAction.NONE, muted.evaluate(57_999L))
        assertEquals(CallMediaReadinessAction.REQUEST_RECOVERY, muted.evaluate(58_000L))
    }

    @Test
    fun mediaReadinessMarksConnectedOnAudioAndTimesADropoutFromWhenItWentMissing() {
        val policy = CallMediaReadinessPolicy()
        policy.configure(8_000L)
        policy.onPeerConnected(0L)
        // Subscribing to remote audio marks the call connected and stops the initial wait.
        assertEquals(CallMediaReadinessAction.MARK_CONNECTED, policy.onRemoteAudioSubscribed())
        assertEquals(CallMediaReadinessAction.NONE, policy.evaluate(100_000L))
        policy.onRemoteAudioUnavailable(100_000L, false)
        // A dropout is timed from when the audio went missing: 100,000 + 8,000 = 108,000.
        assertEquals(CallMediaReadinessAction.REQUEST_RECOVERY, policy.evaluate(108_000L))
        policy.stop()
        // After stop, events no longer produce actions.
        assertEquals(CallMediaReadinessAction.NONE, policy.onRemoteAudioSubscribed())
    }

    @Test
    fun diagnosticSamplingKeepsTwoSecondsApartAndRepeatsAStateOnlyAfterTheInterval() {
        val sampling = CallDiagnosticSamplingPolicy(15_000L)
        // The interval is 15,000 ms. A new state is reported once 2,000 ms have passed since the
        // last report.
        assertTrue(sampling.shouldReport(0L, "connected"))
        assertFalse(sampling.shouldReport(1_999L, "reconnecting"))
        assertTrue(sampling.shouldReport(2_000L, "reconnecting"))
        // The same state repeats only after the full interval: 16,999 is 14,999 after 2,000, and
        // 17,000 is 15,000 after it.
        assertFalse(sampling.shouldReport(16_999L, "reconnecting"))
        assertTrue(sampling.shouldReport(17_000L, "reconnecting"))
        // A time earlier than the last report is reported.
        assertTrue(sampling.shouldReport(1_000L, "reconnecting"))
    }

    @Test
    fun packetWatchdogReportsOnceAfterFourStalledSamplesOverTheTimeout() {
        val watchdog = CallAudioPacketWatchdog()
        // Each sample's stats timestamp is derived from atMs, so it moves in step with the
        // observation time.
        fun sample(packets: Long, atMs: Long) = CallAudioPacketSample("a", packets, atMs * 1_000.0 + 1)
        assertFalse(watchdog.observe(sample(10, 0), 0))
        assertFalse(watchdog.observe(sample(10, 7_000), 7_000))
        assertFalse(watchdog.observe(sample(10, 14_000), 14_000))
        // The packet count stays at 10 over samples at 0, 7, 14 and 21 s, and the fourth stalled
        // sample reports.
        assertTrue(watchdog.observe(sample(10, 21_000), 21_000))
        // A further stalled sample does not report again.
        assertFalse(watchdog.observe(sample(10, 28_000), 28_000))
        // Progress, or a gap longer than 10 s, starts the count again.
        assertFalse(watchdog.observe(sample(11, 35_000), 35_000))
        // The 21 s gap after 35,000 is longer than 10 s, so the count restarts and nothing is
        // reported.
        assertFalse(watchdog.observe(sample(11, 56_000), 56_000))
        // A fractional packetsReceived value yields no sample.
        assertNull(CallAudioPacketSample.fromStats("a", 1.0, listOf(mapOf("packetsReceived" to 1.5))))
    }

    @Test
    fun transportWatchdogTimesTheDisconnectFromItsFirstSample() {
        // The timeout is 12,000 ms, timed from the first disconnected sample at 1,000: 12,999 is
        // too early, and 13,000 times out.
        val watchdog = CallTransportWatchdog(12_000L)
        assertFalse(watchdog.timedOut(false, 1_000L))
        assertFalse(watchdog.timedOut(false, 12_999L))
        assertTrue(watchdog.timedOut(false, 13_000L))
        assertFalse(watchdog.timedOut(true, 14_000L))
        // A connected sample resets the clock, so the disconnect at 20,000 starts a new count.
        assertFalse(watchdog.timedOut(false, 20_000L))
    }

    @Test
    fun pendingCallGuardDropsStaleAnswersAndReopensARoomOnlyAfterFiveSeconds() {
        // A generation that differs from the current one is treated as stale.
        assertFalse(PendingIncomingCallGuard.isCurrentGeneration(1L, 2L))
        // A blank room is never opened.
        assertFalse(PendingIncomingCallGuard.shouldOpen(" ", 0L, "", 0L))
        // The same room reopens only 5,000 ms after its last opening at 1,000: 5,999 is too early
        // and 6,000 is allowed. A different room opens at once.
        assertFalse(PendingIncomingCallGuard.shouldOpen("r", 5_999L, "r", 1_000L))
        assertTrue(PendingIncomingCallGuard.shouldOpen("r", 6_000L, "r", 1_000L))
        assertTrue(PendingIncomingCallGuard.shouldOpen("s", 1_001L, "r", 1_000L))
    }

    @Test
    fun terminalRoomsExpireAfterTwoMinutesAndKeepTheNewest64() {
        val terminals = IncomingCallTerminals()
        terminals.mark("r", 0L)
        // A room marked at 0 stays terminal until 119,999 and expires at 120,000.
        assertTrue(terminals.contains("r", 119_999L))
        assertFalse(terminals.contains("r", 120_000L))
        // Sixty-five rooms are marked at rising times, so the oldest one is dropped to keep 64.
        for (i in 0..64) terminals.mark("room$i", 200_000L + i)
        assertFalse(terminals.contains("room0", 200_100L))
        assertTrue(terminals.contains("room64", 200_100L))
    }

    @Test
    fun groupInviteCanBeJoinedUntilItsEndTimeUnlessTheRoomEnded() {
        // An end time of 0 does not block joining.
        assertTrue(GroupInviteDialogs.canJoin(false, 0L, 99L))
        // Joining is allowed up to and including the end time, not one unit after it.
        assertTrue(GroupInviteDialogs.canJoin(false, 100L, 100L))
        assertFalse(GroupInviteDialogs.canJoin(false, 100L, 101L))
        // An ended room cannot be joined, whatever the times.
        assertFalse(GroupInviteDialogs.canJoin(true, 0L, 1L))
    }

    @Test
    fun peerGraceEndsTheCallOnlyWhenTheSameDisconnectLastsWithNoPeerBack() {
        // When the first two values differ, nothing is done. When they match, the peer being back
        // gives RECOVERED and no peer gives END_CALL.
        assertEquals(PeerGraceAction.NONE, peerGraceAction(1L, 0L, true, true))
        assertEquals(PeerGraceAction.RECOVERED, peerGraceAction(1L, 1L, true, true))
        assertEquals(PeerGraceAction.END_CALL, peerGraceAction(1L, 1L, true, false))
        // With no connection the duration is 0; with one it is 5,000 − 1,000 = 4,000 ms.
        assertEquals(0L, CallConnectionEvidence.durationMs(false, 1_000L, 5_000L))
        assertEquals(4_000L, CallConnectionEvidence.durationMs(true, 1_000L, 5_000L))
    }
}
