/*
 * Keeps a registry of polygon zones keyed by ID and checks track positions against them.
 * evaluateTrack walks every registered zone and skips those not marked restricted. It runs the
 * ray-casting test on the rest and, for each zone containing the point, adds a breach alert to
 * both the stored history and the returned list. Zones and history sit in concurrent collections,
 * and getAlerts hands back a copy of the history.
 */
package app.cyrinix.probe.ai

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Geofencing monitor that records breach alerts when tracked entities are inside restricted zones.
 */
class AiGeofencingMonitor {

    data class GeoPoint2D(val lat: Double, val lon: Double)

    data class TacticalZone(
        val zoneId: String,
        val zoneName: String,
        val polygonVertices: List<GeoPoint2D>,
        val isRestricted: Boolean = true
    )

    data class GeofenceBreachAlert(
        val alertId: String,
        val zoneId: String,
        val zoneName: String,
        val trackId: Long,
        val targetClass: String,
        val breachLat: Double,
        val breachLon: Double,
        val epochMs: Long = System.currentTimeMillis()
    )

    /**
     * Keyed by zoneId, so registering a zone whose ID already exists replaces the earlier zone.
     */
    private val zones = ConcurrentHashMap<String, TacticalZone>()
    /**
     * Only evaluateTrack appends here, and nothing in this class removes entries.
     */
    private val alerts = CopyOnWriteArrayList<GeofenceBreachAlert>()

    fun registerZone(zone: TacticalZone) {
        zones[zone.zoneId] = zone
    }

    fun removeZone(zoneId: String) {
        zones.remove(zoneId)
    }

    /**
     * Ray-casting test whether the point lies inside the polygon.
     */
    fun isPointInPolygon(point: GeoPoint2D, polygon: List<GeoPoint2D>): Boolean {
        var inside = false
        // j trails i as the previous vertex, starting at the last one so the closing edge is
        // tested. An empty polygon skips the loop and yields false.
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val pi = polygon[i]
            val pj = polygon[j]
            // Longitude acts as the x-axis. An edge counts only if it straddles the point's
            // longitude, which also keeps the divisor nonzero. The toggle fires when the point
            // lies below the edge's latitude at that longitude. Example: for a square with corners
            // (0,0), (0,10), (10,10), (10,0) and the point (5,5), only the edge at latitude 10
            // toggles, so the point is inside.
            if ((pi.lon > point.lon) != (pj.lon > point.lon) &&
                (point.lat < (pj.lat - pi.lat) * (point.lon - pi.lon) / (pj.lon - pi.lon) + pi.lat)) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    /**
     * Evaluates a track position against all restricted zones, recording an alert for each zone containing it.
     */
    fun evaluateTrack(
        trackId: Long,
        targetClass: String,
        lat: Double,
        lon: Double
    ): List<GeofenceBreachAlert> {
        val triggered = mutableListOf<GeofenceBreachAlert>()
        val point = GeoPoint2D(lat, lon)

        for (zone in zones.values) {
            if (zone.isRestricted && isPointInPolygon(point, zone.polygonVertices)) {
                // The ID joins the zone ID, the track ID and the current milliseconds. That clock
                // reading is separate from the one that sets epochMs.
                val alert = GeofenceBreachAlert(
                    alertId = "breach_${zone.zoneId}_${trackId}_${System.currentTimeMillis()}",
                    zoneId = zone.zoneId,
                    zoneName = zone.zoneName,
                    trackId = trackId,
                    targetClass = targetClass,
                    breachLat = lat,
                    breachLon = lon
                )
                alerts.add(alert)
                triggered.add(alert)
            }
        }
        return triggered
    }

    fun getAlerts(): List<GeofenceBreachAlert> = alerts.toList()
}
