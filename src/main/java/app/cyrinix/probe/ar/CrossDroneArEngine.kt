package app.cyrinix.probe.ar

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/**
 * ──────────────────────────────────────────────────────────────────────────────────────────────
 * CYRINIX CROSS-DRONE AR & THERMAL FUSION ENGINE
 * ──────────────────────────────────────────────────────────────────────────────────────────────
 *
 * Projection engine mapping GPS coordinates into a drone's camera view.
 * It calculates the normalized (X, Y) coordinates of a registered target on a drone's screen
 * from the target's GPS position and altitude and the drone's camera pose.
 *
 * ──────────────────────────────────────────────────────────────────────────────────────────────
 */
class CrossDroneArEngine {

    // A lightweight wrapper for a GPS position
    data class GeoPoint3D(
        val latitude: Double,
        val longitude: Double,
        val altitudeMsl: Double
    )

    // Represents a drone's physical camera view and gimbal state
    data class DroneCameraPose(
        val droneId: String,
        val position: GeoPoint3D,
        val headingDeg: Double,      // Absolute compass heading (0 = North)
        val gimbalPitchDeg: Double,  // Absolute gimbal pitch (negative = downward)
        val gimbalYawDeg: Double,    // Relative gimbal yaw offset
        val fovHorizontalDeg: Double = 84.0,
        val fovVerticalDeg: Double = 56.0
    )

    // The result of projecting a target onto a drone's physical viewscreen
    data class ProjectedArMarker(
        val targetId: String,
        val targetLabel: String,
        val normalizedScreenX: Float, // 0.0 (left) to 1.0 (right)
        val normalizedScreenY: Float, // 0.0 (top) to 1.0 (bottom)
        val isInsideViewport: Boolean,
        val isOccludedByTerrain: Boolean,
        val slantRangeMeters: Double,
        val xRayAlpha: Float          // Marker opacity, reduced when occluded by terrain
    )

    // Represents scale and offset values for IR/Thermal registration
    data class ThermalFusionAlignment(
        val thermalScaleX: Float = 1.0f,
        val thermalScaleY: Float = 1.0f,
        val thermalOffsetX: Float = 0.0f,
        val thermalOffsetY: Float = 0.0f,
        val blendModeAlpha: Float = 0.5f
    )

    /**
     * Concurrent map, so registration and projection may run on different threads without external
     * locking.
     */
    private val targetRegistry = ConcurrentHashMap<String, GeoPoint3D>()

    /**
     * Register or update the absolute geodetic position of a target in the field.
     */
    fun registerTarget(targetId: String, location: GeoPoint3D) {
        /**
         * An existing id is overwritten with the new location.
         */
        targetRegistry[targetId] = location
    }

    /**
     * Remove a target from the registry.
     */
    fun removeTarget(targetId: String) {
        targetRegistry.remove(targetId)
    }

    /**
     * ──────────────────────────────────────────────────────────────────────────────────────────────
     * PROJECT GPS 3D TARGET TO DRONE 2D SCREEN POINT
     * ──────────────────────────────────────────────────────────────────────────────────────────────
     *
     * Calculates normalized 2D screen coordinates using a flat-earth local offset,
     * azimuth bearing, and compensation for gimbal yaw and pitch.
     * Returns null when the target is not registered.
     */
    fun projectTargetToDroneView(
        targetId: String,
        label: String,
        camera: DroneCameraPose,
        terrainElevationMsl: Double = 0.0 // Terrain elevation used for the occlusion check
    ): ProjectedArMarker? {
        val target = targetRegistry[targetId] ?: return null

        // 1. Calculate Local Cartesian Offset (dX, dY, dZ meters) from Drone to Target
        // Using simplified flat-earth local projection
        val dLat = target.latitude - camera.position.latitude
        val dLon = target.longitude - camera.position.longitude
        val dAlt = target.altitudeMsl - camera.position.altitudeMsl

        val metersPerDegree = 111320.0

        // 0.001 degree of latitude is about 111.3 m north.
        val offsetX = dLat * metersPerDegree // North offset
        // East-west meters per degree shrink with the cosine of the drone's latitude. At 60°
        // latitude this is about 55,660 m per degree.
        val offsetY = dLon * metersPerDegree * cos(Math.toRadians(camera.position.latitude)) // East offset
        val offsetZ = dAlt           // Up (MSL) offset

        // 2. Cartesian offset to polar coordinates
        val horizontalDist = hypot(offsetX, offsetY)
        val slantRange = hypot(horizontalDist, offsetZ)

        // Bearing (azimuth) measured from true north heading
        var bearingDeg = Math.toDegrees(atan2(offsetY, offsetX))
        // atan2 returns (-180, 180], and this shifts bearings into [0, 360).
        if (bearingDeg < 0.0) bearingDeg += 360.0

        // 3. Mount Heading alignment and camera pose targeting
        val absoluteCameraYaw = (camera.headingDeg + camera.gimbalYawDeg) % 360.0
        var relativeYawDeg = bearingDeg - absoluteCameraYaw

        // Normalize to [-180, 180] degrees
        while (relativeYawDeg > 180.0) relativeYawDeg -= 360.0
        while (relativeYawDeg < -180.0) relativeYawDeg += 360.0

        // When the target sits at the drone's exact position, atan2(0, 0) gives 0.
        val pitchDeg = Math.toDegrees(atan2(offsetZ, horizontalDist))
        // Gimbal pitch is absolute, so it is subtracted directly with no heading term.
        val relativePitchDeg = pitchDeg - camera.gimbalPitchDeg

        // 4. Calculate Intercept Coordinates on Projection Plane
        val fovHalfHorRad = Math.toRadians(camera.fovHorizontalDeg / 2.0)
        val fovHalfVerRad = Math.toRadians(camera.fovVerticalDeg / 2.0)

        val tanHorFov = Math.tan(fovHalfHorRad)
        val tanVerFov = Math.tan(fovHalfVerRad)

        // Map degrees to unit coordinates in projection space
        val xFraction = if (Math.abs(relativeYawDeg) < 89.9 && tanHorFov != 0.0) {
            val tanRelYaw = Math.tan(Math.toRadians(relativeYawDeg))
            // With an 84 degree field of view, tan(42°) ≈ 0.9004. A yaw of 42° gives 0.5, so X =
            // 1.0 on the right edge, and a yaw of 0° gives X = 0.5.
            tanRelYaw / (2.0 * tanHorFov)
        } else {
            relativeYawDeg / camera.fovHorizontalDeg // Straight linear fallback
        }

        val yFraction = if (Math.abs(relativePitchDeg) < 89.9 && tanVerFov != 0.0) {
            val tanRelPitch = Math.tan(Math.toRadians(relativePitchDeg))
            tanRelPitch / (2.0 * tanVerFov)
        } else {
            relativePitchDeg / camera.fovVerticalDeg
        }

        // normalize to [0, 1] coordinates where 0,0 is top-left
        val normalizedScreenX = (xFraction + 0.5).toFloat()
        val normalizedScreenY = (0.5 - yFraction).toFloat() // Y grows downwards in screen space

        // Targets at or beyond 90 degrees off the camera axis are never reported as inside. With a
        // very wide field of view, the linear fallback could otherwise put them within 0..1.
        val inside = normalizedScreenX in 0.0f..1.0f &&
                normalizedScreenY in 0.0f..1.0f &&
                Math.abs(relativeYawDeg) < 90.0

        // 5. Check for Terrain Occlusion Barrier
        val isOccluded = target.altitudeMsl < terrainElevationMsl

        return ProjectedArMarker(
            targetId = targetId,
            targetLabel = label,
            normalizedScreenX = normalizedScreenX.coerceIn(0.0f, 1.0f),
            normalizedScreenY = normalizedScreenY.coerceIn(0.0f, 1.0f),
            isInsideViewport = inside,
            isOccludedByTerrain = isOccluded,
            slantRangeMeters = slantRange,
            xRayAlpha = if (isOccluded) 0.45f else 1.0f
        )
    }

    /**
     * Maps the bounds of the thermal sensor onto the RGB frame by scaling, with no offset.
     */
    fun computeFusionTransform(
        rgbWidth: Int,
        rgbHeight: Int,
        thermalWidth: Int,
        thermalHeight: Int
    ): ThermalFusionAlignment {
        // Float division by a zero thermal dimension gives Infinity, or NaN when both values are
        // zero, rather than throwing.
        val scaleX = rgbWidth.toFloat() / thermalWidth.toFloat()
        val scaleY = rgbHeight.toFloat() / thermalHeight.toFloat()
        
        return ThermalFusionAlignment(
            thermalScaleX = scaleX,
            thermalScaleY = scaleY,
            thermalOffsetX = 0f,
            thermalOffsetY = 0f,
            blendModeAlpha = 0.6f // Thermal/IR blend weight
        )
    }
}
