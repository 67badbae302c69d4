/*
 * Collects RF sensor bearing reports in a list that tolerates concurrent use and derives two
 * outputs from them. One is a rough emitter position with averaged frequency and peak power, which
 * needs at least two recorded reports. The other is a square intensity grid for map display, built
 * only from the center and radius passed in, not from recorded bearings.
 */
package app.cyrinix.probe.rf

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceIn

class RfJammerDfAndHeatmapEngine {

    data class RfSensorBearing(
        val sensorId: String,
        val sensorLat: Double,
        val sensorLon: Double,
        val observedBearingDeg: Double,
        val signalStrengthDbm: Double,
        val frequencyMhz: Double,
        val timestampEpochMs: Long
    )

    data class RfHeatmapCell(
        val lat: Double,
        val lon: Double,
        val intensity: Double // 0.0 to 1.0
    )

    data class EstimatedJammerLocation(
        val estimatedLat: Double,
        val estimatedLon: Double,
        val confidenceRadiusMeters: Double,
        val frequencyMhz: Double,
        val peakPowerDbm: Double
    )

    /**
     * Each add copies the backing array, so readers iterating or indexing see a stable snapshot
     * while recordBearing runs.
     */
    private val sensorBearings = CopyOnWriteArrayList<RfSensorBearing>()

    fun recordBearing(bearing: RfSensorBearing) {
        sensorBearings.add(bearing)
    }

    fun estimateJammerPosition(): EstimatedJammerLocation? {
        if (sensorBearings.size < 2) return null

        // Rough estimate from the first two sensors only
        val s1 = sensorBearings[0]
        val s2 = sensorBearings[1]

        val lat1 = s1.sensorLat
        val lon1 = s1.sensorLon
        val brng1 = Math.toRadians(s1.observedBearingDeg)

        val lat2 = s2.sensorLat
        val lon2 = s2.sensorLon
        val brng2 = Math.toRadians(s2.observedBearingDeg)

        // Midpoint of the two sensors, shifted along both bearing directions
        val intersectLat = (lat1 + lat2) / 2.0 + (cos(brng1) + cos(brng2)) * 0.005
        val intersectLon = (lon1 + lon2) / 2.0 + (sin(brng1) + sin(brng2)) * 0.005

        // Frequency and power come from every recorded bearing, not just the first two.
        val avgFreq = sensorBearings.map { it.frequencyMhz }.average()
        val maxPower = sensorBearings.maxOf { it.signalStrengthDbm }

        return EstimatedJammerLocation(
            estimatedLat = intersectLat,
            estimatedLon = intersectLon,
            confidenceRadiusMeters = 75.0,
            frequencyMhz = avgFreq,
            peakPowerDbm = maxPower
        )
    }

    fun generateHeatmapGrid(centerLat: Double, centerLon: Double, radiusKm: Double = 2.0): List<RfHeatmapCell> {
        val cells = mutableListOf<RfHeatmapCell>()
        // Using 111.32 km per degree, radiusKm 2.0 gives a step of about 0.0018°.
        val step = radiusKm / 111.32 / 10.0 // degrees of latitude
        
        // This gives a 21×21 grid of 441 cells, spanning ±radiusKm around the center.
        for (i in -10..10) {
            for (j in -10..10) {
                val cLat = centerLat + i * step
                // Dividing by cos(centerLat) widens the longitude spacing so cells stay roughly
                // square in kilometres.
                val cLon = centerLon + j * step / cos(Math.toRadians(centerLat))
                // Decay intensity gradient based on distance from center
                val distance = Math.sqrt((i * i + j * j).toDouble())
                // The center scores 1.0, an edge midpoint (10,0) about 0.29, and a corner
                // (distance about 14.14) goes slightly negative, so it is clamped to 0.
                val intensity = 1.0 - (distance / 14.0)
                
                cells.add(RfHeatmapCell(
                    lat = cLat,
                    lon = cLon,
                    intensity = intensity.coerceIn(0.0, 1.0)
                ))
            }
        }
        return cells
    }
}
