/*
 * Holds filter settings for layer data and converts them to and from a JSON object. The snake_case
 * keys match between toJson and fromJson, so a config survives a round trip. Parsing is lenient:
 * missing keys fall back to the same defaults the constructor uses.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Filter rules applied to layer data.
 */
data class LayerFilterConfig(
    val minConfidence: Double = 0.0,
    val assetTypes: List<String> = emptyList(),
    val timeWindowMins: Int = 0
) : Serializable {
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("min_confidence", minConfidence)
        val array = JSONArray()
        assetTypes.forEach { array.put(it) }
        obj.put("asset_types", array)
        obj.put("time_window_mins", timeWindowMins)
        return obj
    }

    companion object {
        fun fromJson(json: JSONObject): LayerFilterConfig {
            val typeList = mutableListOf<String>()
            // A missing or non-array asset_types value yields an empty list rather than an error.
            val array = json.optJSONArray("asset_types")
            if (array != null) {
                for (i in 0 until array.length()) {
                    typeList.add(array.optString(i))
                }
            }
            return LayerFilterConfig(
                minConfidence = json.optDouble("min_confidence", 0.0),
                assetTypes = typeList,
                timeWindowMins = json.optInt("time_window_mins", 0)
            )
        }
    }
}
