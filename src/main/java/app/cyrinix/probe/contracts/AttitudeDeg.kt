/*
 * Holds yaw, pitch and roll in degrees and maps them to and from a JSON object under those three
 * keys.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import org.json.JSONObject

data class AttitudeDeg(
    val yaw: Double,
    val pitch: Double,
    val roll: Double
) : Serializable {

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("yaw", yaw)
            put("pitch", pitch)
            put("roll", roll)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): AttitudeDeg {
            // An absent or non-numeric key reads as 0.0, so an empty object parses to all-zero
            // angles.
            return AttitudeDeg(
                yaw = json.optDouble("yaw", 0.0),
                pitch = json.optDouble("pitch", 0.0),
                roll = json.optDouble("roll", 0.0)
            )
        }
    }
}
