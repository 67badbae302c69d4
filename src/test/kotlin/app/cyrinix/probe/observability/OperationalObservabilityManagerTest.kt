/*
 * Checks two paths through the observability manager: one recorded node-health snapshot exported
 * as OpenMetrics text, and per-peer link QoS history with role-gated remote diagnostics. Each test
 * gets a fresh manager from JUnit's per-test instance, so history rolled in one test never reaches
 * the other.
 */
package app.cyrinix.probe.observability

import app.cyrinix.probe.contracts.TacticalRole
import app.cyrinix.probe.observability.OperationalObservabilityManager.LinkQosSample
import app.cyrinix.probe.observability.OperationalObservabilityManager.NodeHealthSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OperationalObservabilityManagerTest {

    /**
     * The export test looks for the snapshot's 41.5, 4000 and 180 as CPU usage, video bitrate and
     * glass-to-glass latency, each labelled with node "node-a".
     */
    private val manager = OperationalObservabilityManager("node-a").apply {
        recordNodeHealth(NodeHealthSnapshot("node-a", 1L, 41.5, 900, 80, 39.0, 30, 4000, 2, 180))
    }

    @Test
    fun exportsOpenMetricsPerNode() {
        val lines = manager.exportOpenMetrics().lines()

        assertTrue(lines.contains("cyrinix_node_cpu_usage{node=\"node-a\"} 41.5"))
        assertTrue(lines.contains("cyrinix_video_bitrate_kbps{node=\"node-a\"} 4000"))
        assertTrue(lines.contains("cyrinix_glass_to_glass_latency_ms{node=\"node-a\"} 180"))
        // Counts the lines that begin with "# " in the export. Adding or removing an exported
        // metric family or its header lines changes this count of six.
        assertEquals(6, lines.count { it.startsWith("# ") })
    }

    @Test
    fun qosHistoryRollsAndDiagnosticsNeedAPrivilegedRole() {
        (1L..5L).forEach { manager.recordLinkQos(LinkQosSample("peer", it, it, 0.0, 1, 100), maxSamplesPerPeer = 3) }
        // Five samples with a cap of three keep only the newest three, timestamps 3, 4 and 5, in
        // arrival order.
        assertEquals(listOf(3L, 4L, 5L), manager.getQosHistory("peer").map { it.timestampEpochMs })

        // A refused role arrives as a failed Result carrying SecurityException, not as a thrown
        // exception. TECH_ADMIN on this manager's own node gets an OK report, and COMMANDER_C2
        // asking about an unknown node "node-z" gets a WARN report rather than a failure.
        assertTrue(manager.executeRemoteDiagnostics(TacticalRole.OBSERVER, "node-a").exceptionOrNull() is SecurityException)
        assertTrue(manager.executeRemoteDiagnostics(TacticalRole.TECH_ADMIN, "node-a").getOrThrow().startsWith("DIAGNOSTIC OK"))
        assertTrue(manager.executeRemoteDiagnostics(TacticalRole.COMMANDER_C2, "node-z").getOrThrow().startsWith("DIAGNOSTIC WARN"))
    }
}
