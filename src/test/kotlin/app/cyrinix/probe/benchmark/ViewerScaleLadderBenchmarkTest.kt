/*
 * Checks the viewer-scale ladder: the full ladder reports p95 latencies of 95, 140 and 170 ms,
 * passes its latency SLO up to 50 viewers, and still reports the hardware gate as incomplete.
 * Single steps are deterministic for a given viewer count; at 51 viewers p95 is 180 ms and the
 * step fails.
 */
package app.cyrinix.probe.benchmark

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ViewerScaleLadderBenchmarkTest {

    @Test
    fun ladderPassesUpToFiftyViewersAndFailsBeyond() {
        val b = ViewerScaleLadderBenchmark()
        val r = b.executeFullScaleLadder()
        assertEquals(listOf(95L, 140L, 170L), r.stepResults.map { it.p95LatencyMs })
        assertEquals(50, r.maxSupportedViewersUnderSlo)
        assertFalse(r.isHardwareGateComplete)

        val over = b.runScaleStep(51)
        assertEquals(180L, over.p95LatencyMs)
        assertFalse(over.isSloPassed)
        // Repeated runs with the same count give the same figures, so running 45 viewers in
        // between does not change the second 10-viewer step.
        assertEquals(listOf(75L, 160L, 30L), listOf(b.runScaleStep(10).p95LatencyMs, b.runScaleStep(45).p95LatencyMs, b.runScaleStep(10).recoveryTimeMs))
        assertEquals(95.0, b.runScaleStep(89).cpuUsagePercent, 1e-9)
    }
}
