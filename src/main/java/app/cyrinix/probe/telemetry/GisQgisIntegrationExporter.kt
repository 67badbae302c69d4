package app.cyrinix.probe.telemetry

import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Esporta la posizione del drone e il footprint della telecamera
 * come GeoJSON FeatureCollection.
 */
object GisQgisIntegrationExporter {

    data class SensorFootprint(
        val topLeftLat: Double,
        val topLeftLon: Double,
        val topRightLat: Double,
        val topRightLon: Double,
        val bottomRightLat: Double,
        val bottomRightLon: Double,
        val bottomLeftLat: Double,
        val bottomLeftLon: Double,
        val centerTargetLat: Double,
        val centerTargetLon: Double
    )

    /**
     * Calcola la proiezione planare a Terra del campo visivo della telecamera.
     */
    fun calculateCameraFootprint(
        droneLat: Double,
        droneLon: Double,
        altitudeMsl: Double,
        gimbalPitchDeg: Double,
        headingDeg: Double,
        fovHorizontalDeg: Double = 84.0
    ): SensorFootprint {
        // La Pitch deve essere valida tra -10 e -89 gradi per proiettare intersezioni con il terreno.
        val safePitch = kotlin.math.abs(gimbalPitchDeg).coerceIn(10.0, 89.0)
        /**
         * The absolute value means +30 and -30 give the same result, and clamping to 10..89 keeps
         * sin and tan finite and non-zero. Example: 45° at 100 m gives a ground centre distance of
         * 100 m.
         */
        val pitchRad = Math.toRadians(safePitch)

        // Calcolo della distanza su asse visivo (Slant Range)
        val slantRange = altitudeMsl / sin(pitchRad)

        // Distanza del punto centrale di intersezione in avanti a terra
        val groundCenterDist = altitudeMsl / tan(pitchRad)

        // Larghezza del campo visivo sul terreno (metri)
        val halfFovRad = Math.toRadians(fovHorizontalDeg / 2.0)
        /**
         * Width is taken at the slant range. Example: at 45° and 100 m, 141.4 m × tan(42°) ≈ 127 m
         * on each side.
         */
        val halfGroundWidth = slantRange * tan(halfFovRad)

        // Conversione approssimativa gradi -> metri nella mappa WGS84
        val metersPerDegLat = 111_320.0
        /**
         * The cosine is floored at 0.01 so the longitude divisions below never divide by zero near
         * the poles. At latitude 60° this is 55,660 m per degree.
         */
        val metersPerDegLon = metersPerDegLat * cos(Math.toRadians(droneLat)).coerceAtLeast(0.01)

        // Coordinate georeferenziate del punto centrale impattato dall'asse della telecamera
        val centerLat = droneLat + (groundCenterDist * cos(Math.toRadians(headingDeg))) / metersPerDegLat
        /**
         * Heading 0 moves the centre north and 90 moves it east, because cos drives latitude and
         * sin drives longitude.
         */
        val centerLon = droneLon + (groundCenterDist * sin(Math.toRadians(headingDeg))) / metersPerDegLon

        // Quadrante a trapezio sul suolo
        /**
         * The corners are turned with the heading around the centre (forward along the heading,
         * right 90° clockwise from it), with a depth of half the centre distance on each side.
         */
        val offsetLength = groundCenterDist * 0.5 // Profondità simmetrica semplificata
        val cosH = cos(Math.toRadians(headingDeg))
        val sinH = sin(Math.toRadians(headingDeg))
        fun cornerLat(fwd: Double, right: Double) = centerLat + (fwd * cosH - right * sinH) / metersPerDegLat
        fun cornerLon(fwd: Double, right: Double) = centerLon + (fwd * sinH + right * cosH) / metersPerDegLon

        return SensorFootprint(
            topLeftLat = cornerLat(offsetLength, -halfGroundWidth),
            topLeftLon = cornerLon(offsetLength, -halfGroundWidth),
            topRightLat = cornerLat(offsetLength, halfGroundWidth),
            topRightLon = cornerLon(offsetLength, halfGroundWidth),
            bottomRightLat = cornerLat(-offsetLength, halfGroundWidth),
            bottomRightLon = cornerLon(-offsetLength, halfGroundWidth),
            bottomLeftLat = cornerLat(-offsetLength, -halfGroundWidth),
            bottomLeftLon = cornerLon(-offsetLength, -halfGroundWidth),
            centerTargetLat = centerLat,
            centerTargetLon = centerLon
        )
    }

    /**
     * Genera la stringa JSON contenente il payload GeoJSON FeatureCollection.
     */
    fun exportToGeoJson(
        droneId: String,
        callsign: String,
        droneLat: Double,
        droneLon: Double,
        altitudeMsl: Double,
        footprint: SensorFootprint
    ): String {
        // Both strings are escaped before being placed inside quotes in the template.
        val safeId = escapeJson(droneId)
        val safeCallsign = escapeJson(callsign)

        // Locale.US keeps a dot as the decimal separator, which JSON numbers need. GeoJSON orders
        // coordinates as lon, lat, alt.
        val posLon = String.format(Locale.US, "%.7f", droneLon)
        val posLat = String.format(Locale.US, "%.7f", droneLat)
        val posAlt = String.format(Locale.US, "%.2f", altitudeMsl)

        // Coordinate poligono chiuso del footprint (GeoJSON richiede che i poligoni si chiudino con il primo punto)
        val fLon1 = String.format(Locale.US, "%.7f", footprint.topLeftLon)
        val fLat1 = String.format(Locale.US, "%.7f", footprint.topLeftLat)
        val fLon2 = String.format(Locale.US, "%.7f", footprint.topRightLon)
        val fLat2 = String.format(Locale.US, "%.7f", footprint.topRightLat)
        val fLon3 = String.format(Locale.US, "%.7f", footprint.bottomRightLon)
        val fLat3 = String.format(Locale.US, "%.7f", footprint.bottomRightLat)
        val fLon4 = String.format(Locale.US, "%.7f", footprint.bottomLeftLon)
        val fLat4 = String.format(Locale.US, "%.7f", footprint.bottomLeftLat)
        // The first corner is repeated so the polygon ring is closed.
        val fLon5 = String.format(Locale.US, "%.7f", footprint.topLeftLon)
        val fLat5 = String.format(Locale.US, "%.7f", footprint.topLeftLat)

        return """{
  "type": "FeatureCollection",
  "features": [
    {
      "type": "Feature",
      "properties": {
        "id": "$safeId",
        "callsign": "$safeCallsign",
        "altitudeMsl": $altitudeMsl,
        "featureType": "UAV_POSITION"
      },
      "geometry": {
        "type": "Point",
        "coordinates": [$posLon, $posLat, $posAlt]
      }
    },
    {
      "type": "Feature",
      "properties": {
        "id": "${safeId}_footprint",
        "callsign": "$safeCallsign Sensor Footprint",
        "featureType": "CAMERA_FOOTPRINT_POLYGON"
      },
      "geometry": {
        "type": "Polygon",
        "coordinates": [[
          [$fLon1, $fLat1],
          [$fLon2, $fLat2],
          [$fLon3, $fLat3],
          [$fLon4, $fLat4],
          [$fLon5, $fLat5]
        ]]
      }
    }
  ]
}"""
    }

    // Rende sicuro un valore da inserire dentro una stringa JSON
    private fun escapeJson(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c < ' ' -> sb.append(String.format(Locale.US, "\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
