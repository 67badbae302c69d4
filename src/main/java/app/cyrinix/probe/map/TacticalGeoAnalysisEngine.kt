package app.cyrinix.probe.map

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * All results model the Earth as a sphere of this radius.
 */
class TacticalGeoAnalysisEngine(private val earthRadiusMeters: Double = 6378137.0) {

    data class GeoMeasurement(
        val distanceMeters: Double,
        val bearingDegrees: Double,
        val slantRangeMeters: Double
    )

    /**
     * Aceita altitude MSL (elevação acima do nível do mar).
     * Calcula a distância no solo, o rumo e a distância inclinada em 3D.
     */
    fun measureDirect(
        lat1: Double, lon1: Double, alt1: Double,
        lat2: Double, lon2: Double, alt2: Double
    ): GeoMeasurement {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)

        // Fórmula de Haversine
        val a = sin(dLat / 2).pow(2.0) +
                cos(phi1) * cos(phi2) * sin(dLon / 2).pow(2.0)
        val c = 2.0 * atan2(sqrt(a), sqrt(1 - a))
        val groundDist = earthRadiusMeters * c

        // Azimuth (rumo)
        val y = sin(dLon) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
        /**
         * atan2 returns -180..180; shifting and taking the remainder maps it to 0..360, e.g. -90
         * becomes 270.
         */
        val bearing = (Math.toDegrees(atan2(y, x)) + 360) % 360

        // Distância inclinada geométrica (slant range)
        val dAlt = alt2 - alt1
        /**
         * Treats arc length and height difference as a right triangle, e.g. 3000 m ground and 400
         * m climb give about 3026.5 m.
         */
        val slantRange = sqrt(groundDist * groundDist + dAlt * dAlt)

        return GeoMeasurement(groundDist, bearing, slantRange)
    }

    /**
     * Área aproximada de um polígono dado por coordenadas lat/lon sobre uma esfera terrestre,
     * usando a aproximação do excesso esférico.
     */
    fun computePolygonAreaSqMeters(coordinates: List<Pair<Double, Double>>): Double {
        if (coordinates.size < 3) return 0.0

        var total = 0.0
        val n = coordinates.size
        for (i in 0 until n) {
            val p1 = coordinates[i]
            // Wrapping to index 0 closes the ring; a repeated closing vertex only adds a
            // zero-width edge.
            val p2 = coordinates[(i + 1) % n]

            val lat1 = Math.toRadians(p1.first)
            val lon1 = Math.toRadians(p1.second)
            val lat2 = Math.toRadians(p2.first)
            val lon2 = Math.toRadians(p2.second)

            // The longitude step is wrapped into -pi..pi so edges across the 180° meridian stay short.
            total += Math.IEEEremainder(lon2 - lon1, 2 * Math.PI) * (2 + sin(lat1) + sin(lat2))
        }
        // abs makes the result independent of vertex winding order.
        return abs(earthRadiusMeters * earthRadiusMeters * total / 2.0)
    }

    data class LosCheckResult(
        val isClearLineOfSight: Boolean,
        val totalDistanceMeters: Double,
        val obstructionPoint: Pair<Double, Double>?,
        val obstructionElevationMsl: Double?,
        val samplePointsChecked: Int
    )

    /**
     * Validador de Linha de Visada (Line of Sight).
     * Faz varredura do perfil de elevação (DEM subjacente) entre dois pontos e identifica obstáculos.
     *
     * @param demElevationSampler Função que retorna a elevação MSL do terreno em uma lat/lon dada.
     */
    fun checkLineOfSight(
        obsLat: Double, obsLon: Double, obsAltMsl: Double,
        trgLat: Double, trgLon: Double, trgAltMsl: Double,
        demElevationSampler: (Double, Double) -> Double,
        samplesCount: Int = 20
    ): LosCheckResult {
        val measurement = measureDirect(obsLat, obsLon, obsAltMsl, trgLat, trgLon, trgAltMsl)
        val totalDist = measurement.distanceMeters

        if (totalDist <= 0.0) {
            return LosCheckResult(true, 0.0, null, null, 1)
        }

        var obstructed = false
        var obstructionPoint: Pair<Double, Double>? = null
        var obstructionElev: Double? = null
        var checked = 0

        /**
         * Only interior points are sampled, so the endpoints are never tested, and samplesCount
         * below 2 checks nothing and reports clear.
         */
        for (i in 1 until samplesCount) {
            val fraction = i.toDouble() / samplesCount
            // Interpolates linearly in degrees and altitude with no Earth curvature; with 20
            // samples each step is 0.05 of the path.
            val sampleLat = obsLat + (trgLat - obsLat) * fraction
            val sampleLon = obsLon + (trgLon - obsLon) * fraction
            val rayAlt = obsAltMsl + (trgAltMsl - obsAltMsl) * fraction

            val terrainElev = demElevationSampler(sampleLat, sampleLon)
            checked++
            // Terrain exactly at ray height counts as visible; the first blocked sample ends the
            // scan.
            if (terrainElev > rayAlt) {
                obstructed = true
                obstructionPoint = Pair(sampleLat, sampleLon)
                obstructionElev = terrainElev
                break
            }
        }

        return LosCheckResult(!obstructed, totalDist, obstructionPoint, obstructionElev, checked)
    }

    /**
     * Projeta coordenadas X,Y planas em pseudo-3D isométrico usando ângulo de pitch e altitude.
     */
    fun project3dIsometric(
        screenX: Double,
        screenY: Double,
        altMsl: Double,
        pitchAngleDeg: Double = 30.0
    ): Pair<Double, Double> {
        val pitchRad = Math.toRadians(pitchAngleDeg)
        // At 30°, screenY 200 and altitude 100 give 173.2 - 25 = 148.2.
        val isoY = screenY * cos(pitchRad) - (altMsl * 0.5 * sin(pitchRad))
        return Pair(screenX, isoY)
    }
}
