/*
 * Holds a WGS84 latitude and longitude with altitude above mean sea level and above ground level.
 * It maps them to and from the JSON keys lat, lon, alt_msl and alt_agl.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import org.json.JSONObject

data class PositionWgs84(
    val lat: Double,
    val lon: Double,
    val altMsl: Double,
    val altAgl: Double
) : Serializable {
    fun toJson(): JSONObject = JSONObject().apply {
        put("lat", lat)
        put("lon", lon)
        put("alt_msl", altMsl)
        put("alt_agl", altAgl)
    }

    companion object {
        /**
         * Any absent key decodes as 0.0, so an empty object yields a position at 0,0 with both
         * altitudes zero.
         */
        fun fromJson(json: JSONObject): PositionWgs84 = PositionWgs84(
            lat = json.optDouble("lat", 0.0),
            lon = json.optDouble("lon", 0.0),
            altMsl = json.optDouble("alt_msl", 0.0),
            altAgl = json.optDouble("alt_agl", 0.0)
        )
    }
}
