/*
 * Walks the failover controller's state machine using explicit epoch-millisecond arguments, so no
 * real clock is involved. Heartbeats only record times. Each evaluateHealth call judges staleness
 * at the time it is given and may change state. A stale primary fails over only to a backup whose
 * keyframe is ready, and otherwise sits in PRIMARY_DEGRADED. Returning to the primary passes
 * through ROLLBACK_EVALUATING and needs a stable window.
 */
package app.cyrinix.probe.resilience

import app.cyrinix.probe.resilience.TacticalFailoverController.FailoverState
import org.junit.Assert.assertEquals
import org.junit.Test

class TacticalFailoverControllerTest {

    @Test
    fun stalePrimarySwitchesAtOnceToAReadyBackup() {
        val c = TacticalFailoverController()
        c.updatePrimaryHeartbeat(10_000)
        c.updateSecondaryHeartbeat(10_000)
        assertEquals(FailoverState.NOMINAL_PRIMARY, c.evaluateHealth(10_500))
        // A primary heartbeat 500 ms old is still nominal, but 501 ms is stale. With a ready
        // backup, the switch happens in that same call, with no degraded step.
        assertEquals(FailoverState.FAILOVER_ACTIVE_SECONDARY, c.evaluateHealth(10_501))
        val t = c.getTelemetry()
        // Telemetry names the backup as active and stamps the change with the evaluation time
        // 10_501, not the heartbeat time.
        assertEquals(listOf("backup_relay", 1L, 10_501L), listOf(t.activeSourceId, t.totalFailoversCount, t.lastStateChangeEpochMs))
    }

    @Test
    fun degradedWaitsForBackupAndRollbackNeedsAStableWindow() {
        val c = TacticalFailoverController()
        c.updatePrimaryHeartbeat(10_000)
        // There is no backup heartbeat, so a stale primary can only be marked degraded.
        assertEquals(FailoverState.PRIMARY_DEGRADED, c.evaluateHealth(10_600))
        assertEquals(FailoverState.PRIMARY_DEGRADED, c.evaluateHealth(10_700))
        c.updateSecondaryHeartbeat(10_800, keyframeReady = false)
        // A backup heartbeat with keyframeReady false does not qualify it, and the state holds at
        // PRIMARY_DEGRADED.
        assertEquals(FailoverState.PRIMARY_DEGRADED, c.evaluateHealth(10_800))
        c.updateSecondaryHeartbeat(10_900)
        assertEquals(FailoverState.FAILOVER_ACTIVE_SECONDARY, c.evaluateHealth(10_900))

        c.updatePrimaryHeartbeat(20_000)
        // A single fresh primary heartbeat after the long gap does not yet start rollback
        // evaluation.
        assertEquals(FailoverState.FAILOVER_ACTIVE_SECONDARY, c.evaluateHealth(20_200))
        c.updatePrimaryHeartbeat(20_300)
        assertEquals(FailoverState.ROLLBACK_EVALUATING, c.evaluateHealth(20_400))
        // At 20_801 the primary's last heartbeat is 501 ms old, which aborts the rollback and
        // returns to the secondary.
        assertEquals(FailoverState.FAILOVER_ACTIVE_SECONDARY, c.evaluateHealth(20_801))

        c.updatePrimaryHeartbeat(21_000)
        // A new evaluation starts at 21_050.
        assertEquals(FailoverState.ROLLBACK_EVALUATING, c.evaluateHealth(21_050))
        c.updatePrimaryHeartbeat(23_000)
        c.updatePrimaryHeartbeat(24_000)
        // The 2000 ms and 1000 ms gaps between heartbeats were never evaluated, so only the final
        // heartbeat's age counts here. 24_049 is still 1 ms short of 3000 ms after 21_050.
        assertEquals(FailoverState.ROLLBACK_EVALUATING, c.evaluateHealth(24_049))
        assertEquals(FailoverState.NOMINAL_PRIMARY, c.evaluateHealth(24_050))
        val t = c.getTelemetry()
        // The fall back from ROLLBACK_EVALUATING at 20_801 did not count as a second failover, so
        // both counters are 1.
        assertEquals(listOf("primary_uav", 1L, 1L), listOf(t.activeSourceId, t.totalFailoversCount, t.totalRollbacksCount))
    }
}
