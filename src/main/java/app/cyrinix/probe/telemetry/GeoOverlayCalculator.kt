/*
 * Turns drone telemetry (position, altitude, attitude, gimbal angles and field of view) into
 * ground geometry on a sphere with the WGS84 equatorial radius. A camera ray combines body and
 * gimbal pitch and yaw, meets flat ground at the drone's height above ground, is capped by the
 * horizon distance and 50 km, and is then carried that far along a great circle by
 * computeDestination. The footprint repeats this for four corner rays offset by half the field of
 * view and falls back to the center target. projectTargetToScreen goes the other way: distance and
 * bearing to a point become angles from the camera center, then normalized screen coordinates
 * through a tangent mapping. The object holds only constants, so calls need no order.
 */
package app.cyrinix.probe.telemetry

import kotlin.math.max
import kotlin.math.pow

object GeoOverlayCalculator {
    data class GeoPoint(
        val latitude: Double,
        val longitude: Double,
        val altitudeMsl: Double = 0.0
    )

    /**
     * When isValid is false the target coordinates are the drone's own position, and the ranges
     * are either Double.MAX_VALUE (ray not downward) or the computed ground and slant distances.
     */
    data class GroundTargetEstimate(
        val targetLat: Double,
        val targetLon: Double,
        val targetAltMsl: Double,
        val slantRangeMeters: Double,
        val groundDistanceMeters: Double,
        val isValid: Boolean
    )

    /**
     * Each corner whose ray does not reach the ground repeats the center point, and isValid is
     * then false.
     */
    data class FootprintPolygon(
        val topLeft: GeoPoint,
        val topRight: GeoPoint,
        val bottomRight: GeoPoint,
        val bottomLeft: GeoPoint,
        val center: GeoPoint,
        val isValid: Boolean
    )

    /**
     * isVisibleOnScreen needs both coordinates inside 0..1 and a ground distance under 50 km.
     */
    data class ReticleScreenProjection(
        val screenX: Float,      // 0.0 to 1.0 normalized screen X, can be out of bounds (< 0 or > 1)
        val screenY: Float,      // 0.0 to 1.0 normalized screen Y, can be out of bounds
        val isVisibleOnScreen: Boolean
    )

    /**
     * Caps the horizon distance for the center and corner rays, and hides screen projections at or
     * beyond this range.
     */
    private const val MAX_GROUND_DISTANCE_METERS = 50000.0

    /**
     * Used as a single sphere radius for every distance, bearing and destination calculation.
     */
    const val WGS84_EARTH_RADIUS_METERS = 6378137.0

    /**
     * Example: 100 m gives sqrt(2 × 6378137 × 100) ≈ 35,716 m; the 0.1 m floor keeps the result at
     * least about 1,129 m.
     */
    fun calculateHorizonDistance(altAgl: Double): Double {
        val h = max(altAgl, 0.1)
        return Math.sqrt(2.0 * WGS84_EARTH_RADIUS_METERS * h)
    }

    fun calculateGroundTarget(snapshot: DroneTelemetrySnapshot): GroundTargetEstimate {
        // Uses relativeAltitude when positive, otherwise altitude, with a floor of 1 m so the
        // tangent division and the horizon distance stay positive.
        val altAgl = max(
            if (snapshot.relativeAltitude > 0.0) snapshot.relativeAltitude else snapshot.altitude,
            1.0
        )
        
        // effective world yaw/pitch of the gimbal center
        val effectivePitch = (snapshot.pitch + snapshot.gimbalPitch).coerceIn(-90.0, 90.0)
        // Yaw is wrapped to [0, 360); pitch is clamped rather than wrapped.
        val effectiveYaw = normalizeAngle(snapshot.yaw + snapshot.gimbalYaw)

        // If pitch is level or positive (looking up), the ray never meets the ground.
        if (effectivePitch >= 0.0) {
            return GroundTargetEstimate(
                targetLat = snapshot.latitude,
                targetLon = snapshot.longitude,
                targetAltMsl = max(0.0, snapshot.altitude - altAgl),
                slantRangeMeters = Double.MAX_VALUE,
                groundDistanceMeters = Double.MAX_VALUE,
                isValid = false
            )
        }

        val horizonDistance = calculateHorizonDistance(altAgl).coerceAtMost(MAX_GROUND_DISTANCE_METERS)
        // Between 0° and -1° the flat-ground distance would grow past the horizon, so the horizon
        // distance is used directly.
        val isShallow = effectivePitch > -1.0
        val depressionRad = Math.toRadians(Math.abs(effectivePitch))
        
        val groundDistance = if (isShallow) {
            horizonDistance
        } else {
            // Example: 100 m above ground at -30° gives 100 / tan 30° ≈ 173.2 m, and the slant
            // range below is sqrt(173.2² + 100²) ≈ 200 m.
            val calculatedDist = altAgl / Math.tan(depressionRad)
            calculatedDist.coerceAtMost(horizonDistance)
        }

        // Slant range treats the ground as flat between drone and target.
        val slantRange = Math.sqrt(groundDistance.pow(2.0) + altAgl.pow(2.0))

        // If groundDistance exceeds the safety threshold
        if (groundDistance > MAX_GROUND_DISTANCE_METERS) {
            return GroundTargetEstimate(
                targetLat = snapshot.latitude,
                targetLon = snapshot.longitude,
                targetAltMsl = max(0.0, snapshot.altitude - altAgl),
                slantRangeMeters = slantRange,
                groundDistanceMeters = groundDistance,
                isValid = false
            )
        }

        val targetCoord = computeDestination(
            latDeg = snapshot.latitude,
            lonDeg = snapshot.longitude,
            bearingDeg = effectiveYaw,
            distanceMeters = groundDistance
        )

        // Subtracting the height above ground used earlier; when relativeAltitude was not positive
        // and altitude is at least 1 m, the two cancel and this is 0.
        val targetAltMsl = max(0.0, snapshot.altitude - altAgl)

        return GroundTargetEstimate(
            targetLat = targetCoord.latitude,
            targetLon = targetCoord.longitude,
            targetAltMsl = targetAltMsl,
            slantRangeMeters = slantRange,
            groundDistanceMeters = groundDistance,
            isValid = true
        )
    }

    /**
     * Computes the geographical polygon footprint corners projected onto the flat ground plane.
     * Missing corners fall back to the center target and mark the footprint invalid.
     */
    fun calculateFootprint(snapshot: DroneTelemetrySnapshot): FootprintPolygon {
        val altAgl = max(
            if (snapshot.relativeAltitude > 0.0) snapshot.relativeAltitude else snapshot.altitude,
            1.0
        )

        val centerPitch = (snapshot.pitch + snapshot.gimbalPitch).coerceIn(-90.0, 90.0)
        val centerYaw = normalizeAngle(snapshot.yaw + snapshot.gimbalYaw)
        
        // Example: center pitch -45° with a 60° vertical field gives top rays at -15° and bottom
        // rays at -75°; if the center were -20°, the top rays would be at +10° and return null.
        val halfH = snapshot.fovHorizontal / 2.0
        val halfV = snapshot.fovVertical / 2.0

        // Computes the coordinate for each of the four corners of the viewport.
        // Pitch for corner: center pitch + halfV (top) or - halfV (bottom).
        // Yaw for corner: center yaw - halfH (left) or + halfH (right).

        val centerTarget = calculateGroundTarget(snapshot)

        // Top-Left, Top-Right, Bottom-Right, Bottom-Left
        val tlCoord = projectRayToGround(snapshot.latitude, snapshot.longitude, altAgl, centerPitch + halfV, centerYaw - halfH)
        val trCoord = projectRayToGround(snapshot.latitude, snapshot.longitude, altAgl, centerPitch + halfV, centerYaw + halfH)
        val brCoord = projectRayToGround(snapshot.latitude, snapshot.longitude, altAgl, centerPitch - halfV, centerYaw + halfH)
        val blCoord = projectRayToGround(snapshot.latitude, snapshot.longitude, altAgl, centerPitch - halfV, centerYaw - halfH)

        val targetAltMsl = max(0.0, snapshot.altitude - altAgl)

        // Only the corners decide validity; the center target's own isValid is not checked.
        val isValid = tlCoord != null && trCoord != null && brCoord != null && blCoord != null

        return FootprintPolygon(
            topLeft = tlCoord ?: GeoPoint(centerTarget.targetLat, centerTarget.targetLon, targetAltMsl),
            topRight = trCoord ?: GeoPoint(centerTarget.targetLat, centerTarget.targetLon, targetAltMsl),
            bottomRight = brCoord ?: GeoPoint(centerTarget.targetLat, centerTarget.targetLon, targetAltMsl),
            bottomLeft = blCoord ?: GeoPoint(centerTarget.targetLat, centerTarget.targetLon, targetAltMsl),
            center = GeoPoint(centerTarget.targetLat, centerTarget.targetLon, targetAltMsl),
            isValid = isValid
        )
    }

    /**
     * Inverts the tangent mapping in projectTargetToScreen: an offset from screen center in
     * fractions of screen width or height becomes a yaw and pitch offset in degrees. Example: u =
     * 0.5 with a 90° field gives atan(0.5 × 2 × tan 45°) = 45°, the screen edge.
     */
    fun computePinholeAngularOffset(
        uOffset: Double,
        vOffset: Double,
        fovHorizontalDeg: Double,
        fovVerticalDeg: Double
    ): Pair<Double, Double> {
        val halfFovHRad = Math.toRadians(fovHorizontalDeg / 2.0)
        val halfFovVRad = Math.toRadians(fovVerticalDeg / 2.0)

        val deltaYaw = Math.atan(uOffset * 2.0 * Math.tan(halfFovHRad))
        val deltaPitch = Math.atan(vOffset * 2.0 * Math.tan(halfFovVRad))

        return Pair(Math.toDegrees(deltaYaw), Math.toDegrees(deltaPitch))
    }

    fun projectTargetToScreen(
        snapshot: DroneTelemetrySnapshot,
        targetLat: Double,
        targetLon: Double,
        targetAltMsl: Double = 0.0
    ): ReticleScreenProjection {
        val distance = computeDistanceMeters(snapshot.latitude, snapshot.longitude, targetLat, targetLon)
        val bearingToTarget = computeBearingDegrees(snapshot.latitude, snapshot.longitude, targetLat, targetLon)

        val effectiveCenterYaw = normalizeAngle(snapshot.yaw + snapshot.gimbalYaw)
        val effectiveCenterPitch = (snapshot.pitch + snapshot.gimbalPitch).coerceIn(-90.0, 90.0)

        var deltaYaw = bearingToTarget - effectiveCenterYaw
        // Takes the shortest turn: bearing 10° against center yaw 350° gives -340°, wrapped to
        // +20°.
        while (deltaYaw > 180.0) deltaYaw -= 360.0
        while (deltaYaw < -180.0) deltaYaw += 360.0

        val altDiff = targetAltMsl - snapshot.altitude
        // The 0.1 m floor keeps the elevation angle finite in its magnitude for a point directly
        // beneath, where it approaches -90°.
        val targetPitch = Math.toDegrees(Math.atan2(altDiff, max(distance, 0.1)))
        val deltaPitch = targetPitch - effectiveCenterPitch

        val halfFovHRad = Math.toRadians(snapshot.fovHorizontal / 2.0)
        val halfFovVRad = Math.toRadians(snapshot.fovVertical / 2.0)

        // Pinhole mapping; near ±90° or with a zero field the tangent is unusable, so a linear
        // fraction of the field is used instead. Example: deltaYaw 20° with an 80° field gives tan
        // 20° / (2 tan 40°) ≈ 0.217, so screenX ≈ 0.717.
        val u = if (Math.abs(deltaYaw) < 89.9 && Math.tan(halfFovHRad) != 0.0) {
            Math.tan(Math.toRadians(deltaYaw)) / (2.0 * Math.tan(halfFovHRad))
        } else {
            deltaYaw / snapshot.fovHorizontal
        }

        val v = if (Math.abs(deltaPitch) < 89.9 && Math.tan(halfFovVRad) != 0.0) {
            Math.tan(Math.toRadians(deltaPitch)) / (2.0 * Math.tan(halfFovVRad))
        } else {
            deltaPitch / snapshot.fovVertical
        }

        val screenX = (u + 0.5).toFloat()
        // Screen Y grows downward, so a target above the camera center (positive v) gets a smaller
        // Y.
        val screenY = (0.5 - v).toFloat()

        val isVisible = screenX in 0.0f..1.0f && screenY in 0.0f..1.0f && distance < MAX_GROUND_DISTANCE_METERS

        return ReticleScreenProjection(screenX, screenY, isVisible)
    }

    private fun projectRayToGround(
        droneLat: Double,
        droneLon: Double,
        altAgl: Double,
        rayPitch: Double,
        rayYaw: Double
    ): GeoPoint? {
        // A level or upward ray never meets the ground.
        if (rayPitch >= 0.0) return null
        // Keeps the depression under 90°, so a straight-down ray lands a short distance ahead: at
        // 100 m and -89.9°, 100 / tan 89.9° ≈ 0.17 m.
        val pitchClamped = rayPitch.coerceIn(-89.9, 89.9)
        val horizonDistance = calculateHorizonDistance(altAgl).coerceAtMost(MAX_GROUND_DISTANCE_METERS)

        // Same near-horizon rule as the center ray: shallower than -1° uses the capped horizon
        // distance.
        val groundDist = if (pitchClamped > -1.0) {
            horizonDistance
        } else {
            val depressionRad = Math.toRadians(Math.abs(pitchClamped))
            (altAgl / Math.tan(depressionRad)).coerceAtMost(horizonDistance)
        }

        val normalizedYaw = normalizeAngle(rayYaw)
        return computeDestination(droneLat, droneLon, normalizedYaw, groundDist)
    }

    /**
     * Great-circle destination on the sphere; the returned altitude is always 0. Example: from the
     * equator heading 0° for about 111,320 m lands near 1° latitude.
     */
    fun computeDestination(
        latDeg: Double,
        lonDeg: Double,
        bearingDeg: Double,
        distanceMeters: Double
    ): GeoPoint {
        val latRad = Math.toRadians(latDeg)
        val lonRad = Math.toRadians(lonDeg)
        val bearingRad = Math.toRadians(bearingDeg)
        // Angular distance in radians along the sphere.
        val dr = distanceMeters / WGS84_EARTH_RADIUS_METERS

        val destLatRad = Math.asin(
            Math.sin(latRad) * Math.cos(dr) +
            Math.cos(latRad) * Math.sin(dr) * Math.cos(bearingRad)
        )

        val destLonRad = lonRad + Math.atan2(
            Math.sin(bearingRad) * Math.sin(dr) * Math.cos(latRad),
            Math.cos(dr) - Math.sin(latRad) * Math.sin(destLatRad)
        )

        val destLat = Math.toDegrees(destLatRad)
        var destLon = Math.toDegrees(destLonRad)

        // Normalize longitude [-180, 180]
        while (destLon > 180.0) destLon -= 360.0
        while (destLon < -180.0) destLon += 360.0

        return GeoPoint(destLat, destLon, 0.0)
    }

    // Haversine Distance
    fun computeDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaPhi = Math.toRadians(lat2 - lat1)
        val deltaLambda = Math.toRadians(lon2 - lon1)

        // Squared half-chord between the two points; c below is the central angle, scaled by the
        // radius.
        val a = Math.sin(deltaPhi / 2.0).pow(2.0) +
                Math.cos(phi1) * Math.cos(phi2) * Math.sin(deltaLambda / 2.0).pow(2.0)
        val c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a))

        return WGS84_EARTH_RADIUS_METERS * c
    }

    // Initial Bearing
    fun computeBearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaLambda = Math.toRadians(lon2 - lon1)

        val y = Math.sin(deltaLambda) * Math.cos(phi2)
        val x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda)

        val bearingRad = Math.atan2(y, x)
        // atan2 returns -180..180; adding 360 and taking the remainder maps due west from -90° to
        // 270°.
        return (Math.toDegrees(bearingRad) + 360.0) % 360.0
    }

    private fun normalizeAngle(angleDeg: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so -30° becomes 330° here; 725° becomes 5°.
        var a = angleDeg % 360.0
        if (a < 0.0) a += 360.0
        return a
    }
}
