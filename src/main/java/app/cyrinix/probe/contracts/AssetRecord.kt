/*
 * Converts an asset snapshot to and from a JSON object with snake_case keys, and hands each nested
 * value to its own toJson/fromJson pair. Writing always emits every key, including empty timeline
 * and footprint arrays. Reading accepts missing or malformed parts and fills in defaults instead
 * of throwing. Footprint points are sent as two-element number arrays.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class AssetRecord(
    val assetId: String,
    val assetClass: AssetClass,
    val callsign: String,
    val position: PositionWgs84,
    val attitude: AttitudeDeg,
    val velocity: VelocityKmh,
    val link: LinkQuality,
    val media: MediaReference,
    val timeline: List<TimelinePoint> = emptyList(),
    val footprint: List<Pair<Double, Double>> = emptyList(),
    val source: ProvenanceSource
) : Serializable {

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("asset_id", assetId)
            // The class is written by its wireName, so a round trip depends on AssetClass.fromWire
            // accepting the same string.
            put("class", assetClass.wireName)
            put("callsign", callsign)
            put("position", position.toJson())
            put("attitude", attitude.toJson())
            put("velocity", velocity.toJson())
            put("link", link.toJson())
            put("media", media.toJson())
            val timelineArray = JSONArray()
            timeline.forEach { timelineArray.put(it.toJson()) }
            put("timeline", timelineArray)
            val footprintArray = JSONArray()
            // Each pair becomes a nested array, for example (1.5, 2.0) becomes [1.5, 2.0].
            footprint.forEach { pt ->
                footprintArray.put(JSONArray().apply { put(pt.first); put(pt.second) })
            }
            put("footprint", footprintArray)
            put("source", source.toJson())
        }
    }

    companion object {
        /**
         * A missing asset_id gets a fresh random UUID, so parsing the same id-less JSON twice
         * gives two records that are not equal.
         */
        fun fromJson(json: JSONObject): AssetRecord {
            val timelineArray = json.optJSONArray("timeline")
            val timeline = mutableListOf<TimelinePoint>()
            timelineArray?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped without error, so the timeline
                    // can be shorter than the array.
                    arr.optJSONObject(i)?.let { timeline.add(TimelinePoint.fromJson(it)) }
                }
            }

            val footprintArray = json.optJSONArray("footprint")
            val footprint = mutableListOf<Pair<Double, Double>>()
            footprintArray?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optJSONArray(i)?.let { pt ->
                        if (pt.length() >= 2) {
                            footprint.add(Pair(pt.optDouble(0), pt.optDouble(1)))
                        }
                    }
                }
            }

            return AssetRecord(
                assetId = json.optString("asset_id", UUID.randomUUID().toString()),
                assetClass = AssetClass.fromWire(json.optString("class", "marker")),
                callsign = json.optString("callsign", "Unknown"),
                position = PositionWgs84.fromJson(json.optJSONObject("position") ?: JSONObject()),
                attitude = AttitudeDeg.fromJson(json.optJSONObject("attitude") ?: JSONObject()),
                velocity = VelocityKmh.fromJson(json.optJSONObject("velocity") ?: JSONObject()),
                link = LinkQuality.fromJson(json.optJSONObject("link") ?: JSONObject()),
                media = MediaReference.fromJson(json.optJSONObject("media") ?: JSONObject()),
                timeline = timeline,
                footprint = footprint,
                source = ProvenanceSource.fromJson(json.optJSONObject("source") ?: JSONObject())
            )
        }
    }
}
