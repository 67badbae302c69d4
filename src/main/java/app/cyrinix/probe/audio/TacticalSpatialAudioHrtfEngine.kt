package app.cyrinix.probe.audio

import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Spatial audio binaural panner.
 *
 * Calculates directional pan gains, attenuation based on distance,
 * and Interaural Time Difference (ITD).
 */
class TacticalSpatialAudioHrtfEngine(
    val maxHeadRadiusMeters: Double = 0.0875,
    val speedOfSoundMps: Double = 343.0
) {
    data class SpatialAudioGains(
        val leftEarGain: Float,
        val rightEarGain: Float,
        val itdMicroseconds: Long,
        val distanceMeters: Double
    )

    /**
     * Computes 3D spatial audio mixing gain parameters.
     * @param relativeBearingDeg Relative bearing from field operator (0° = forward, +90° = right, -90° = left).
     * @param distanceMeters Distance to target emitter.
     */
    fun calculateBinauralGains(
        relativeBearingDeg: Double,
        distanceMeters: Double
    ): SpatialAudioGains {
        /**
         * Distances under 1 m are treated as 1 m, so the gain never exceeds full level and the
         * returned distance is the clamped one. Example: 4 m gives 0.5 attenuation; beyond 100 m
         * it stays at 0.1.
         */
        val distClamped = distanceMeters.coerceAtLeast(1.0)

        // 1. Distance Attenuation (Inverse Square Root model)
        val distanceAtten = (1.0 / sqrt(distClamped)).coerceIn(0.1, 1.0)

        // 2. Bearing Panning
        val bearingRad = Math.toRadians(relativeBearingDeg.coerceIn(-180.0, 180.0))
        val sinVal = sin(bearingRad)

        // When bearing = -90° (left), sinVal = -1.0 -> left gain = 1.0, right gain = 0.2 (cutoff)
        // When bearing = 90° (right), sinVal = 1.0 -> right gain = 1.0, left gain = 0.2 (cutoff)
        val leftPan = (0.6 - 0.4 * sinVal).coerceIn(0.2, 1.0)
        /**
         * At 0° sinVal is 0, so both ears get 0.6.
         */
        val rightPan = (0.6 + 0.4 * sinVal).coerceIn(0.2, 1.0)

        // 3. Interaural Time Difference (ITD) Delay [head delay scaled by azimuth, capped at 700 µs]
        val itdSeconds = (maxHeadRadiusMeters / speedOfSoundMps) * (abs(bearingRad) + abs(sinVal))
        /**
         * Magnitude only; side comes from the pan gains. Example: 90° gives (0.0875/343)·(π/2+1) ≈
         * 655 µs; 180° gives about 801 µs, capped to 700.
         */
        val itdMicros = (itdSeconds * 1_000_000).toLong().coerceIn(0L, 700L)

        return SpatialAudioGains(
            leftEarGain = (leftPan * distanceAtten).toFloat(),
            rightEarGain = (rightPan * distanceAtten).toFloat(),
            itdMicroseconds = itdMicros,
            distanceMeters = distClamped
        )
    }
}
