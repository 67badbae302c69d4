/*
 * Describes a versioned bundle of layers for a mission and maps it to and from JSON. Each layer is
 * delegated to LayerConfig's own toJson and fromJson, so the pack handles only its header fields
 * and the layers array. The checksum and signed flag are carried as plain fields and are neither
 * computed nor checked here.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collection of map data layers packaged into a Layer Pack document.
 */
data class LayerPack(
    val packId: String,
    val missionId: String,
    val version: Int,
    val createdTsEpochMs: Long,
    val authorId: String,
    val layers: List<LayerConfig>,
    val sha256Checksum: String,
    val isSigned: Boolean
) : Serializable {
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("pack_id", packId)
        obj.put("mission_id", missionId)
        obj.put("version", version)
        obj.put("created_ts", createdTsEpochMs)
        obj.put("author_id", authorId)
        val array = JSONArray()
        layers.forEach { array.put(it.toJson()) }
        obj.put("layers", array)
        obj.put("sha256_checksum", sha256Checksum)
        obj.put("is_signed", isSigned)
        return obj
    }

    companion object {
        fun fromJson(json: JSONObject): LayerPack {
            val layerList = mutableListOf<LayerConfig>()
            val array = json.optJSONArray("layers")
            if (array != null) {
                for (i in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped, so the parsed list can be
                    // shorter than the array.
                    array.optJSONObject(i)?.let { layerList.add(LayerConfig.fromJson(it)) }
                }
            }
            // Missing fields get defaults, and pack_id and created_ts are generated at parse time.
            // Parsing the same id-less JSON twice therefore yields two different ids and
            // timestamps.
            return LayerPack(
                packId = json.optString("pack_id", UUID.randomUUID().toString()),
                missionId = json.optString("mission_id", "default_mission"),
                version = json.optInt("version", 1),
                createdTsEpochMs = json.optLong("created_ts", System.currentTimeMillis()),
                authorId = json.optString("author_id", "commander"),
                layers = layerList,
                sha256Checksum = json.optString("sha256_checksum", ""),
                isSigned = json.optBoolean("is_signed", false)
            )
        }
    }
}
