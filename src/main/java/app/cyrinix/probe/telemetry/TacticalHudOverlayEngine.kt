package app.cyrinix.probe.telemetry

import java.util.Locale

/**
 * Computes tactical HUD symbology (artificial horizon, pitch ladder, velocity vector,
 * tape texts and grid coordinate text) with optional calibration offsets.
 */
class TacticalHudOverlayEngine(
    var isCalibrationEnabled: Boolean = true
) {
    // Pitch/Roll/Yaw calibration offsets added to the raw attitude, plus boresight offsets
    data class OverlayCalibration(
        var pitchOffsetDeg: Double = 0.0,
        var rollOffsetDeg: Double = 0.0,
        var yawOffsetDeg: Double = 0.0,
        var boresightOffsetX: Float = 0f,
        var boresightOffsetY: Float = 0f
    )

    private val calibration = OverlayCalibration()

    /**
     * Stores the calibration offsets used while calibration is enabled.
     */
    fun setCalibrationOffsets(
        pitch: Double,
        roll: Double,
        yaw: Double,
        offsetX: Float,
        offsetY: Float
    ) {
        /**
         * Offsets are kept while calibration is disabled and apply once it is enabled.
         */
        calibration.pitchOffsetDeg = pitch
        calibration.rollOffsetDeg = roll
        calibration.yawOffsetDeg = yaw
        calibration.boresightOffsetX = offsetX
        calibration.boresightOffsetY = offsetY
    }

    /**
     * Computes all overlay vector coordinates necessary to draw the Tactical HUD symbology.
     *
     * @param pitchDeg Raw telemetry pitch
     * @param rollDeg Raw telemetry roll
     * @param yawDeg Raw telemetry yaw/compass heading
     * @param altitudeMsl Altitude in meters
     * @param groundSpeedMps Current speed in meters per second
     * @param latitude Latitude in degrees
     * @param longitude Longitude in degrees
     * @param screenHeightPx Height of the overlay view port in pixels
     */
    fun computeHudSymbology(
        pitchDeg: Double,
        rollDeg: Double,
        yawDeg: Double,
        altitudeMsl: Double,
        groundSpeedMps: Double,
        latitude: Double,
        longitude: Double,
        screenHeightPx: Float = 1080f
    ): RenderedSymbology {
        // Apply calibration offsets only when calibration is enabled
        val effectivePitch = pitchDeg + (if (isCalibrationEnabled) calibration.pitchOffsetDeg else 0.0)
        val effectiveRoll = rollDeg + (if (isCalibrationEnabled) calibration.rollOffsetDeg else 0.0)
        // Adding 360 before the remainder keeps the heading in 0 to below 360 for sums down to
        // -360, e.g. -10 becomes 350, and 360 becomes 0.
        val effectiveYaw = (yawDeg + (if (isCalibrationEnabled) calibration.yawOffsetDeg else 0.0) + 360.0) % 360.0

        // 1. Artificial Horizon Line Y coordinate (center-anchored)
        // Map pitch angular range (-90 to +90 deg) to visual offset from center of screen
        val centerY = screenHeightPx / 2f
        // Positive pitch raises the horizon: with 1080 px, centerY is 540 and 45° gives 270 px, so
        // horizonY is 270. Pitch beyond ±90° is not clamped and lands off screen.
        val pitchPixelOffset = (effectivePitch / 90.0 * centerY).toFloat()
        val horizonY = centerY - pitchPixelOffset

        // 2. Velocity vector coordinates, normalized around the screen center
        val velocityVecX = (0.5f + 0.1f * Math.sin(Math.toRadians(effectiveRoll))).toFloat() // Shifts sideways with roll
        // Both values are screen fractions: roll 30° gives X 0.55, and 50 m/s gives Y 0.4.
        val velocityVecY = (0.5f - groundSpeedMps / 50.0 * 0.1f).toFloat() // Shifts up with ground speed

        // 3. Simplified grid text: zone from latitude, then scaled latitude/longitude digits
        val zoneNumber = ((latitude + 90.0) / 8.0).toInt() + 1
        // toInt truncates toward zero and % keeps the sign, e.g. 12.345678 gives 34567 but a
        // negative input prints a minus sign.
        val latitudeDigits = (latitude * 100000).toInt() % 100000
        val longitudeDigits = (longitude * 100000).toInt() % 100000
        // Latitude 0 gives zone 12; the K is a fixed literal.
        val mgrsStr = String.format(Locale.US, "%02dK %05d %05d", zoneNumber, latitudeDigits, longitudeDigits)

        // isCalibrated reports the flag only, even when all offsets are zero.
        return RenderedSymbology(
            horizonY = horizonY,
            pitchLadderRungsCount = 10,
            velocityVectorX = velocityVecX,
            velocityVectorY = velocityVecY,
            altitudeTapeText = String.format(Locale.US, "ALT: %.1f M", altitudeMsl),
            speedTapeText = String.format(Locale.US, "SPD: %.1f M/S", groundSpeedMps),
            headingTapeText = String.format(Locale.US, "HDG: %03d°", effectiveYaw.toInt()),
            mgrsCoordinateText = mgrsStr,
            isCalibrated = isCalibrationEnabled
        )
    }

    data class RenderedSymbology(
        val horizonY: Float,
        val pitchLadderRungsCount: Int,
        val velocityVectorX: Float,
        val velocityVectorY: Float,
        val altitudeTapeText: String,
        val speedTapeText: String,
        val headingTapeText: String,
        val mgrsCoordinateText: String,
        val isCalibrated: Boolean
    )
}
