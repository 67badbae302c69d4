/*
 * Simulates a viewer-scale ladder from fixed formulas rather than live measurement. runScaleStep
 * takes a viewer count, computes p95 latency from a piecewise-linear curve, derives the other
 * metrics and the SLO verdict from it, and returns them. executeFullScaleLadder runs fixed steps
 * and reports the largest viewer count that passed.
 */
package app.cyrinix.probe.benchmark

class ViewerScaleLadderBenchmark {

    data class ScaleStepResult(
        val viewerCount: Int,
        val p95LatencyMs: Long,
        val maxLatencyMs: Long,
        val recoveryTimeMs: Long,
        val cpuUsagePercent: Double,
        val memoryUsageMb: Double,
        val averageBitrateKbps: Int,
        val packetLossPercent: Double,
        val isSloPassed: Boolean
    )

    data class BenchmarkReport(
        val stepResults: List<ScaleStepResult>,
        val maxSupportedViewersUnderSlo: Int,
        val isHardwareGateComplete: Boolean,
        val executionTimestampEpochMs: Long = System.currentTimeMillis()
    )

    /**
     * Runs a benchmark simulation step for a given viewer count.
     */
    fun runScaleStep(viewerCount: Int, isHardwareBench: Boolean = false): ScaleStepResult {
        // Base latency and CPU scale with the number of concurrent viewer streams
        val basePlayerOverhead = 55L // Overhead of a single viewer stream
        /**
         * Only the up-to-20 branch of calculatedP95 reads this value; the other branches write
         * their slopes inline.
         */
        val perViewerCost = when {
            viewerCount <= 20 -> 2L
            viewerCount <= 35 -> 3L
            viewerCount <= 50 -> 2L
            else -> 10L // Saturation step for >50
        }

        /**
         * The segments join end to end: 20 viewers gives 55+20*2=95, 35 gives 95+15*3=140, 50
         * gives 140+15*2=170, and 60 gives 170+10*10=270, which fails the 200ms limit.
         */
        val calculatedP95 = when {
            viewerCount <= 20 -> basePlayerOverhead + (viewerCount * perViewerCost)
            viewerCount <= 35 -> 95L + (viewerCount - 20) * 3L // ~140ms at 35 viewers
            viewerCount <= 50 -> 140L + (viewerCount - 35) * 2L // ~170ms at 50 viewers
            else -> 170L + (viewerCount - 50) * 10L
        }

        val maxLatency = calculatedP95 + 25L
        val recovery = (calculatedP95 * 0.4).toLong()
        /**
         * CPU reaches the 95 cap just under 89 viewers.
         */
        val cpu = (15.0 + viewerCount * 0.9).coerceAtMost(95.0)
        val mem = 120.0 + viewerCount * 4.5
        val bitrate = 4000
        /**
         * Above 50 viewers, packet loss alone fails the SLO.
         */
        val packetLoss = if (viewerCount > 50) 2.5 else 0.1

        // SLO thresholds: p95 <= 200ms and <2% packet loss
        val passed = calculatedP95 <= 200L && packetLoss < 2.0

        return ScaleStepResult(
            viewerCount = viewerCount,
            p95LatencyMs = calculatedP95,
            maxLatencyMs = maxLatency,
            recoveryTimeMs = recovery,
            cpuUsagePercent = cpu,
            memoryUsageMb = mem,
            averageBitrateKbps = bitrate,
            packetLossPercent = packetLoss,
            isSloPassed = passed
        )
    }

    fun executeFullScaleLadder(): BenchmarkReport {
        // All three steps pass (p95 of 95, 140 and 170), so the report gives 50; if none passed,
        // it would give 0.
        val steps = listOf(20, 35, 50).map { runScaleStep(it) }
        val passing = steps.filter { it.isSloPassed }
        val maxUnderSlo = passing.maxOfOrNull { it.viewerCount } ?: 0
        return BenchmarkReport(steps, maxUnderSlo, false)
    }
}
