/*
 * Holds in-memory registries of geofence zones and whiteboard elements, a log of geofence
 * violations, and the most recent leader viewport. evaluateAsset tests an asset's position against
 * each active zone. It uses a ray-casting test on (lat, lon) and an inclusive altitude band, and
 * builds one violation per zone the zone type treats as breached. Each violation is both returned
 * and appended to the shared log that getViolationsHistory copies out. Zones and elements are
 * keyed by id, so adding one with an existing id replaces the old entry. Every getter returns a
 * fresh list copy.
 */
package app.cyrinix.probe.map

import app.cyrinix.probe.contracts.AssetRecord
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Engine controlling geofences (NFZs/Keep-In) and multi-analyst collaborative tools (whiteboard & viewport).
 */
class GeofenceAndCollaborationEngine(
    val missionId: String = "mission-collab"
) {

    enum class GeofenceType {
        INCLUSION_KEEP_IN,  // Alert if asset is outside
        EXCLUSION_NFZ,      // Alert if asset enters
        ALERT_PERIMETER     // Notify if asset enters
    }

    /**
     * The polygon's first value is latitude and its second is longitude. isPointInPolygon treats
     * fewer than three vertices as outside, so such a zone never fires as NFZ or perimeter but
     * always fires as keep-in.
     */
    data class GeofenceZone(
        val zoneId: String,
        val name: String,
        val type: GeofenceType,
        val polygon: List<Pair<Double, Double>>, // List of (lat, lon)
        val minAltMsl: Double = 0.0,
        val maxAltMsl: Double = 500.0,
        val active: Boolean = true
    )

    data class GeofenceViolation(
        val violationId: String,
        val zoneId: String,
        val zoneName: String,
        val assetId: String,
        val callsign: String,
        val violationType: String, // "NFZ_BREACH", "KEEP_IN_BREACH", "PERIMETER_ENTRY"
        val lat: Double,
        val lon: Double,
        val timestampEpochMs: Long
    )

    data class WhiteboardElement(
        val elementId: String,
        val authorId: String,
        val shapeType: String,
        val colorHex: String,
        val points: List<Pair<Double, Double>>,
        val label: String? = null,
        val createdAtEpochMs: Long = System.currentTimeMillis()
    )

    data class ViewportSyncState(
        val centerLat: Double,
        val centerLon: Double,
        val zoomLevel: Int,
        val followAssetId: String?,
        val leaderUserId: String,
        val timestampEpochMs: Long
    )

    /**
     * Keyed by zoneId, so addGeofence with a repeated id overwrites the earlier zone.
     */
    private val geofences = ConcurrentHashMap<String, GeofenceZone>()
    private val whiteboardElements = ConcurrentHashMap<String, WhiteboardElement>()
    /**
     * Entries are only ever appended, so an asset that stays inside an NFZ adds a new entry on
     * every evaluateAsset call.
     */
    private val violationsLog = CopyOnWriteArrayList<GeofenceViolation>()

    /**
     * Null until the first broadcastViewport call; after that, the last call wins.
     */
    private var currentLeaderViewport: ViewportSyncState? = null

    fun addGeofence(zone: GeofenceZone) {
        geofences[zone.zoneId] = zone
    }

    fun removeGeofence(zoneId: String) {
        geofences.remove(zoneId)
    }

    fun getAllGeofences(): List<GeofenceZone> = geofences.values.toList()

    /**
     * Point-in-Polygon and bounds checking for an asset's current position.
     */
    fun evaluateAsset(asset: AssetRecord, nowEpochMs: Long = System.currentTimeMillis()): List<GeofenceViolation> {
        val newViolations = mutableListOf<GeofenceViolation>()
        val pos = asset.position

        // Inactive zones are skipped entirely and produce no violation of any type.
        geofences.values.filter { it.active }.forEach { zone ->
            val isInsidePolygon = isPointInPolygon(pos.lat, pos.lon, zone.polygon)
            // Both bounds are inclusive, so with the default band an altitude of exactly 500.0
            // counts as in range.
            val isAltInRange = pos.altMsl >= zone.minAltMsl && pos.altMsl <= zone.maxAltMsl

            when (zone.type) {
                GeofenceType.EXCLUSION_NFZ -> {
                    if (isInsidePolygon && isAltInRange) {
                        val v = GeofenceViolation(
                            violationId = "viol-${System.nanoTime()}",
                            zoneId = zone.zoneId,
                            zoneName = zone.name,
                            assetId = asset.assetId,
                            callsign = asset.callsign,
                            violationType = "NFZ_BREACH",
                            lat = pos.lat,
                            lon = pos.lon,
                            timestampEpochMs = nowEpochMs
                        )
                        newViolations.add(v)
                        // The violation goes into the call's result and into the cumulative
                        // history.
                        violationsLog.add(v)
                    }
                }
                GeofenceType.INCLUSION_KEEP_IN -> {
                    // An asset outside the polygon or outside the zone's altitude band is flagged.
                    if (!isInsidePolygon || !isAltInRange) {
                        val v = GeofenceViolation(
                            violationId = "viol-${System.nanoTime()}",
                            zoneId = zone.zoneId,
                            zoneName = zone.name,
                            assetId = asset.assetId,
                            callsign = asset.callsign,
                            violationType = "KEEP_IN_BREACH",
                            lat = pos.lat,
                            lon = pos.lon,
                            timestampEpochMs = nowEpochMs
                        )
                        newViolations.add(v)
                        violationsLog.add(v)
                    }
                }
                GeofenceType.ALERT_PERIMETER -> {
                    // Only the polygon is checked here; altitude is ignored for perimeter zones.
                    if (isInsidePolygon) {
                        val v = GeofenceViolation(
                            violationId = "viol-${System.nanoTime()}",
                            zoneId = zone.zoneId,
                            zoneName = zone.name,
                            assetId = asset.assetId,
                            callsign = asset.callsign,
                            violationType = "PERIMETER_ENTRY",
                            lat = pos.lat,
                            lon = pos.lon,
                            timestampEpochMs = nowEpochMs
                        )
                        newViolations.add(v)
                        violationsLog.add(v)
                    }
                }
            }
        }

        // Empty when there are no active zones or nothing breached.
        return newViolations
    }

    /**
     * Adds a collaborative drawing element.
     */
    fun addWhiteboardElement(element: WhiteboardElement) {
        // A repeated elementId replaces the existing element.
        whiteboardElements[element.elementId] = element
    }

    fun removeWhiteboardElement(elementId: String) {
        whiteboardElements.remove(elementId)
    }

    fun getWhiteboardElements(): List<WhiteboardElement> = whiteboardElements.values.toList()

    /**
     * Records the leader's current viewport state.
     */
    fun broadcastViewport(viewport: ViewportSyncState) {
        // Overwrites unconditionally; leaderUserId is not checked against the previous state.
        currentLeaderViewport = viewport
    }

    fun getCurrentLeaderViewport(): ViewportSyncState? = currentLeaderViewport

    fun getViolationsHistory(): List<GeofenceViolation> = violationsLog.toList()

    /**
     * Ray-casting algorithm for Point in Polygon containment.
     */
    private fun isPointInPolygon(lat: Double, lon: Double, polygon: List<Pair<Double, Double>>): Boolean {
        var c = false
        if (polygon.size < 3) return false
        // Starting j at the last vertex makes the first edge tested the closing edge from last to
        // first.
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val pi = polygon[i]
            val pj = polygon[j]
            // An edge counts when it straddles the point's longitude and the crossing latitude
            // lies above the point's latitude. Straddling means the two longitudes differ, so the
            // division is never by zero. Example: square (0,0),(0,10),(10,10),(10,0) with point
            // (5,5). Only edge (10,10)-(10,0) gives crossing latitude 10 > 5, for one toggle, so
            // the point is inside.
            if (((pi.second > lon) != (pj.second > lon)) &&
                (lat < (pj.first - pi.first) * (lon - pi.second) / (pj.second - pi.second) + pi.first)
            ) {
                // An odd number of crossings leaves c true, meaning inside.
                c = !c
            }
            // j trails i so each pass tests the edge between consecutive vertices.
            j = i
        }
        return c
    }
}
