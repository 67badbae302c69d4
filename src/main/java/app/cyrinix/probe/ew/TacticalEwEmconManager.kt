/*
 * Tracks an emission-control level and two atomic flags for jamming and spoofing reports, and
 * estimates position by dead-reckoning from a stored origin. initializeVioOrigin sets the origin
 * and resets displacement and confidence. Each integrateVioStep call then adds velocity times
 * elapsed time to the east and north totals, converts them to degrees, and returns a snapshot. The
 * origin, displacement and confidence are plain fields with no locking.
 */
package app.cyrinix.probe.ew

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.cos

/**
 * Emission Control (EMCON) Manager for tactical EW and GPS-denied operations.
 * Tracks the current RF emission level, records jamming/spoofing reports,
 * and supplies visual-inertial navigation state estimates by dead-reckoning.
 */
class TacticalEwEmconManager {

    /**
     * Levels 2 and 3 carry identical flags, so these two properties cannot tell them apart.
     */
    enum class EmconLevel(val allowsRfBroadcast: Boolean, val allowsInboundRf: Boolean) {
        EMCON_0_NOMINAL(allowsRfBroadcast = true, allowsInboundRf = true),
        EMCON_1_RESTRICTED(allowsRfBroadcast = false, allowsInboundRf = true),
        EMCON_2_RADIO_SILENCE(allowsRfBroadcast = false, allowsInboundRf = false),
        EMCON_3_TOTAL_BLACKOUT(allowsRfBroadcast = false, allowsInboundRf = false)
    }

    var currentEmconLevel: EmconLevel = EmconLevel.EMCON_0_NOMINAL
        private set
    val isJammingDetected = AtomicBoolean(false)
    val isGpsSpoofingDetected = AtomicBoolean(false)

    // Visual-Inertial Odometry (VIO) tracking state values for dead-reckoning during GPS-denial
    private var vioOriginLat: Double = 0.0
    private var vioOriginLon: Double = 0.0
    private var vioOriginAlt: Double = 0.0
    private var vioDispEast: Double = 0.0
    private var vioDispNorth: Double = 0.0
    /**
     * Holds 1.0 until initializeVioOrigin sets it to 0.99; integrating before that starts from a
     * 0,0 origin.
     */
    private var vioConfidence: Double = 1.0

    data class VioNavigationState(
        val isGpsDenied: Boolean,
        val originLat: Double,
        val originLon: Double,
        val originAltMsl: Double,
        val accumulatedDisplacementEastM: Double,
        val accumulatedDisplacementNorthM: Double,
        val estimatedLat: Double,
        val estimatedLon: Double,
        val confidenceScore: Double
    )

    /**
     * Returns the level it just stored, so callers can chain on the result.
     */
    fun setEmconLevel(level: EmconLevel): EmconLevel {
        currentEmconLevel = level
        return currentEmconLevel
    }

    fun reportRfJamming(detected: Boolean) {
        isJammingDetected.set(detected)
    }

    fun reportGpsSpoofing(detected: Boolean) {
        isGpsSpoofingDetected.set(detected)
    }

    fun initializeVioOrigin(lastKnownLat: Double, lastKnownLon: Double, lastKnownAlt: Double) {
        vioOriginLat = lastKnownLat
        vioOriginLon = lastKnownLon
        vioOriginAlt = lastKnownAlt
        vioDispEast = 0.0
        vioDispNorth = 0.0
        vioConfidence = 0.99
    }

    /**
     * Example: with 2 m/s east and 0.5 s, east displacement grows by 1 m and confidence drops by
     * 0.0005. From 0.99, the 0.3 floor is reached after 690 seconds of summed time.
     */
    fun integrateVioStep(velocityXEastMps: Double, velocityYNorthMps: Double, deltaSeconds: Double): VioNavigationState {
        vioDispEast += velocityXEastMps * deltaSeconds
        vioDispNorth += velocityYNorthMps * deltaSeconds

        // Confidence decays with elapsed time, floored at 0.3
        vioConfidence = (vioConfidence - 0.001 * deltaSeconds).coerceAtLeast(0.3)

        // Uses 111320 metres per degree of latitude, so 1113.2 m north moves the estimate by 0.01
        // degrees.
        val latDelta = vioDispNorth / 111320.0
        // A degree of longitude shrinks by cos(latitude), to 55660 m at 60 degrees. The 0.01 floor
        // keeps the divisor above zero near the poles.
        val lonDelta = vioDispEast / (111320.0 * cos(Math.toRadians(vioOriginLat)).coerceAtLeast(0.01))

        val currentEstimatedLat = vioOriginLat + latDelta
        val currentEstimatedLon = vioOriginLon + lonDelta

        // Both flags are read at every step, so a report takes effect in the next snapshot without
        // resetting the estimate.
        val gpsDenied = isJammingDetected.get() || isGpsSpoofingDetected.get()

        return VioNavigationState(
            isGpsDenied = gpsDenied,
            originLat = vioOriginLat,
            originLon = vioOriginLon,
            originAltMsl = vioOriginAlt,
            accumulatedDisplacementEastM = vioDispEast,
            accumulatedDisplacementNorthM = vioDispNorth,
            estimatedLat = currentEstimatedLat,
            estimatedLon = currentEstimatedLon,
            confidenceScore = vioConfidence
        )
    }
}
