/*
 * Holds a layer's settings and converts them to and from a snake_case JSONObject. toJson writes
 * each field using enum wire names, and it nests the filters through their own toJson. It leaves
 * out sourceUrl and sectorId when they are null. fromJson reads the same keys, gives defaults to
 * missing ones and sends unrecognised enum strings to a fallback.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import java.util.UUID

import org.json.JSONObject

/**
 * zIndex and opacity have no constructor defaults, but fromJson supplies 0 and 1.0 when the keys
 * are missing.
 */
data class LayerConfig(
    val layerId: String,
    val name: String,
    val type: LayerType,
    val sourceUrl: String? = null,
    val zIndex: Int,
    val opacity: Double,
    val blendMode: BlendMode = BlendMode.NORMAL,
    val visible: Boolean = true,
    val isSectorLocal: Boolean = false,
    val sectorId: String? = null,
    val filters: LayerFilterConfig = LayerFilterConfig()
) : Serializable {

    fun toJson(): JSONObject = JSONObject().apply {
        put("layer_id", layerId)
        put("name", name)
        put("type", type.wireName)
        // The key is omitted when null, so fromJson's has() check restores null instead of an
        // empty string.
        sourceUrl?.let { put("source_url", it) }
        put("z_index", zIndex)
        put("opacity", opacity)
        put("blend_mode", blendMode.wireName)
        put("visible", visible)
        put("is_sector_local", isSectorLocal)
        sectorId?.let { put("sector_id", it) }
        // The filters are nested as a JSON object, not flattened into this one.
        put("filters", filters.toJson())
    }

    companion object {
        /**
         * A missing layer_id gets a new random UUID on each parse. An unrecognised type becomes
         * TACTICAL_INTERNAL and an unrecognised blend mode becomes NORMAL. A missing filters
         * object is replaced by an empty JSONObject before it is passed to
         * LayerFilterConfig.fromJson.
         */
        fun fromJson(json: JSONObject): LayerConfig {
            return LayerConfig(
                layerId = json.optString("layer_id", UUID.randomUUID().toString()),
                name = json.optString("name", "Unnamed Layer"),
                type = when (json.optString("type")) {
                    "basemap" -> LayerType.BASEMAP
                    "external_osint" -> LayerType.EXTERNAL_OSINT
                    "dem" -> LayerType.DEM
                    "targets" -> LayerType.TARGETS
                    "whiteboard" -> LayerType.WHITEBOARD
                    else -> LayerType.TACTICAL_INTERNAL
                },
                sourceUrl = if (json.has("source_url")) json.optString("source_url") else null,
                zIndex = json.optInt("z_index", 0),
                opacity = json.optDouble("opacity", 1.0),
                blendMode = when (json.optString("blend_mode")) {
                    "additive" -> BlendMode.ADDITIVE
                    "multiply" -> BlendMode.MULTIPLY
                    "difference" -> BlendMode.DIFFERENCE
                    else -> BlendMode.NORMAL
                },
                visible = json.optBoolean("visible", true),
                isSectorLocal = json.optBoolean("is_sector_local", false),
                sectorId = if (json.has("sector_id")) json.optString("sector_id") else null,
                filters = LayerFilterConfig.fromJson(json.optJSONObject("filters") ?: JSONObject())
            )
        }
    }
}
