/*
 * Converts a provenance record to and from a JSON object with snake_case keys. toJson writes all
 * four fields, and fromJson reads them back, filling in defaults for absent keys.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable

import org.json.JSONObject

/**
 * A single source a piece of data came from, with how far it is trusted.
 */
data class ProvenanceSource(
    val nodeId: String,
    val protocol: String,
    val isSynthetic: Boolean,
    val confidence: ConfidenceLevel
) : Serializable {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("node_id", nodeId)
            put("protocol", protocol)
            put("is_synthetic", isSynthetic)
            put("confidence", confidence.wireName)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): ProvenanceSource {
            val confStr = json.optString("confidence")
            // Confidence is matched by its literal text: "verified" and "partially_verified" map
            // to their levels, and any other value or a missing key gives UNVERIFIED.
            val conf = when (confStr) {
                "verified" -> ConfidenceLevel.VERIFIED
                "partially_verified" -> ConfidenceLevel.PARTIALLY_VERIFIED
                else -> ConfidenceLevel.UNVERIFIED
            }
            // Absent keys fall back to "unknown", "direct" and false.
            return ProvenanceSource(
                nodeId = json.optString("node_id", "unknown"),
                protocol = json.optString("protocol", "direct"),
                isSynthetic = json.optBoolean("is_synthetic", false),
                confidence = conf
            )
        }
    }
}
