/*
 * Holds a speed and course pair as a serializable value and converts it to and from a JSON object
 * keyed speed and course.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import org.json.JSONObject

data class VelocityKmh(
    val speed: Double,
    val course: Double
) : Serializable {
    fun toJson() = JSONObject().apply {
        put("speed", speed)
        put("course", course)
    }

    companion object {
        /**
         * Missing or non-numeric keys fall back to 0.0 rather than failing.
         */
        fun fromJson(json: JSONObject) = VelocityKmh(
            speed = json.optDouble("speed", 0.0),
            course = json.optDouble("course", 0.0)
        )
    }
}
