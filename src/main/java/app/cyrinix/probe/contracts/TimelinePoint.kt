/*
 * Holds one timestamped position in a node's track and converts it to and from a compact JSON
 * object keyed t, lat, lon and alt.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable

import org.json.JSONObject

/**
 * Representa un punto en la línea de tiempo y el historial de rastreo de un nodo.
 */
data class TimelinePoint(
    val timestampEpochMs: Long,
    val lat: Double,
    val lon: Double,
    val altMsl: Double
) : Serializable {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("t", timestampEpochMs)
            put("lat", lat)
            put("lon", lon)
            put("alt", altMsl)
        }
    }

    companion object {
        /**
         * Missing keys become zero instead of errors, so a JSON object with none of these keys
         * yields a point at epoch 0 with latitude, longitude and altitude all 0.
         */
        fun fromJson(json: JSONObject): TimelinePoint {
            return TimelinePoint(
                timestampEpochMs = json.optLong("t", 0L),
                lat = json.optDouble("lat", 0.0),
                lon = json.optDouble("lon", 0.0),
                altMsl = json.optDouble("alt", 0.0)
            )
        }
    }
}
