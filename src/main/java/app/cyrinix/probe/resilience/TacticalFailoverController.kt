package app.cyrinix.probe.resilience

import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks ingest path health for a primary and a backup source.
 * Runs the failover state machine and rolls back to the primary
 * once it has stayed healthy for the stability window.
 */
class TacticalFailoverController(
    val failoverTimeoutThresholdMs: Long = 500L,
    val rollbackStabilityWindowMs: Long = 3000L
) {

    enum class FailoverState {
        NOMINAL_PRIMARY,        // Normal state. Receiving fresh primary frames.
        PRIMARY_DEGRADED,       // Primary frames delayed/lost, no ready secondary yet.
        FAILOVER_SWITCHING,     // Transient state while switching to the secondary.
        FAILOVER_ACTIVE_SECONDARY, // Operating on Secondary path. Evaluating Primary for recovery.
        ROLLBACK_EVALUATING,    // Primary signal restored! Evaluating path stability before cut-back.
        MANUAL_OVERRIDE_LOCK    // Not handled by evaluateHealth; the state is left unchanged.
    }

    data class SourceEndpoint(
        val sourceId: String,
        val endpointUrl: String,
        var isOnline: Boolean = false,
        var lastFrameEpochMs: Long = 0L,
        var isKeyframeReady: Boolean = false
    )

    data class FailoverTelemetry(
        val currentState: FailoverState,
        val activeSourceId: String,
        val primarySourceId: String,
        val secondarySourceId: String,
        val totalFailoversCount: Long,
        val totalRollbacksCount: Long,
        val lastStateChangeEpochMs: Long
    )

    private val primarySource = SourceEndpoint(
        sourceId = "primary_uav",
        endpointUrl = "rtsp://127.0.0.1:8554/live/primary"
    )
    private val secondarySource = SourceEndpoint(
        sourceId = "backup_relay",
        endpointUrl = "rtsp://127.0.0.1:8554/live/backup"
    )

    private var activeSourceId = primarySource.sourceId
    private var currentState = FailoverState.NOMINAL_PRIMARY
    private var primaryRecoveryStartMs = 0L

    private val totalFailovers = AtomicLong(0L)
    private val totalRollbacks = AtomicLong(0L)
    /**
     * Taken from the wall clock at construction, so it may not match the timeline of injected
     * nowMs values until the first transition.
     */
    private val lastStateChangeMs = AtomicLong(System.currentTimeMillis())

    /**
     * Update path heartbeat telemetry.
     */
    fun updatePrimaryHeartbeat(nowMs: Long = System.currentTimeMillis(), keyframeReady: Boolean = true) {
        // Nothing in this class sets isOnline back to false; freshness is judged only from
        // lastFrameEpochMs.
        primarySource.isOnline = true
        primarySource.lastFrameEpochMs = nowMs
        primarySource.isKeyframeReady = keyframeReady
    }

    fun updateSecondaryHeartbeat(nowMs: Long = System.currentTimeMillis(), keyframeReady: Boolean = true) {
        secondarySource.isOnline = true
        secondarySource.lastFrameEpochMs = nowMs
        secondarySource.isKeyframeReady = keyframeReady
    }

    /**
     * Evaluates path state and executes transition logic.
     */
    fun evaluateHealth(nowMs: Long = System.currentTimeMillis()): FailoverState {
        // Age since the last primary frame; a frame at 10_000 read at 10_600 gives 600, over the
        // default 500. Before any primary heartbeat lastFrameEpochMs is 0, so the age equals nowMs
        // and the first evaluation leaves NOMINAL_PRIMARY.
        val primaryAge = nowMs - primarySource.lastFrameEpochMs

        when (currentState) {
            FailoverState.NOMINAL_PRIMARY -> {
                if (primaryAge > failoverTimeoutThresholdMs) {
                    currentState = FailoverState.PRIMARY_DEGRADED
                    lastStateChangeMs.set(nowMs)

                    // Switch over at once if the secondary is ready
                    if (secondarySource.isOnline && secondarySource.isKeyframeReady) {
                        // Both transitions happen in one call, so evaluateHealth returns
                        // FAILOVER_ACTIVE_SECONDARY and lastStateChangeMs keeps the single stamp
                        // set above.
                        currentState = FailoverState.FAILOVER_SWITCHING
                        activeSourceId = secondarySource.sourceId
                        currentState = FailoverState.FAILOVER_ACTIVE_SECONDARY
                        totalFailovers.incrementAndGet()
                    }
                }
            }
            // Only a ready secondary leaves this state; a primary that recovers meanwhile does not
            // restore NOMINAL_PRIMARY.
            FailoverState.PRIMARY_DEGRADED -> {
                // Fail over as soon as the secondary becomes ready
                if (secondarySource.isOnline && secondarySource.isKeyframeReady) {
                    activeSourceId = secondarySource.sourceId
                    currentState = FailoverState.FAILOVER_ACTIVE_SECONDARY
                    totalFailovers.incrementAndGet()
                    lastStateChangeMs.set(nowMs)
                }
            }
            FailoverState.FAILOVER_ACTIVE_SECONDARY -> {
                // If Primary has recovered frames, evaluate stability window before rollback
                if (primaryAge < 200L && primarySource.isKeyframeReady) {
                    // Recovery needs a frame newer than 200 ms, which is stricter than the
                    // timeout, so ages from 200 up to the threshold keep the secondary active.
                    currentState = FailoverState.ROLLBACK_EVALUATING
                    // Starts the stability window; with the default 3000 ms, a start at 20_000
                    // allows rollback on the first evaluation at or after 23_000.
                    primaryRecoveryStartMs = nowMs
                    lastStateChangeMs.set(nowMs)
                }
            }
            FailoverState.ROLLBACK_EVALUATING -> {
                // If primary fails during recovery window, abort rollback immediately
                if (primaryAge > failoverTimeoutThresholdMs) {
                    // No failover is counted here because activeSourceId is still the secondary; a
                    // later recovery restarts the window.
                    currentState = FailoverState.FAILOVER_ACTIVE_SECONDARY
                    lastStateChangeMs.set(nowMs)
                } else if ((nowMs - primaryRecoveryStartMs) >= rollbackStabilityWindowMs) {
                    // Stable for the whole window: roll back to primary
                    activeSourceId = primarySource.sourceId
                    currentState = FailoverState.NOMINAL_PRIMARY
                    totalRollbacks.incrementAndGet()
                    lastStateChangeMs.set(nowMs)
                }
            }
            else -> {}
        }

        return currentState
    }

    fun getTelemetry(): FailoverTelemetry {
        return FailoverTelemetry(
            currentState = currentState,
            activeSourceId = activeSourceId,
            primarySourceId = primarySource.sourceId,
            secondarySourceId = secondarySource.sourceId,
            totalFailoversCount = totalFailovers.get(),
            totalRollbacksCount = totalRollbacks.get(),
            lastStateChangeEpochMs = lastStateChangeMs.get()
        )
    }
}
