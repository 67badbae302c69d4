/*
 * Carries an epoch time tagged with its source, clock offset, confidence score and a synthetic
 * flag, and round-trips it through JSON with snake_case keys. now builds a stamp from the system
 * clock shifted by an offset and assigns a fixed confidence per source. fromJson restores stored
 * values and fills defaults for missing fields.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable

import org.json.JSONObject

data class TrustedTimeStamp(
    val epochMs: Long,
    val source: TimeSourceHierarchy = TimeSourceHierarchy.LOCAL_UNVERIFIED,
    val clockOffsetMs: Long = 0L,
    val confidenceScore: Double = 0.5,
    val isSynthetic: Boolean = false
) : Serializable {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("epoch_ms", epochMs)
            put("source", source.wireName)
            put("clock_offset_ms", clockOffsetMs)
            put("confidence_score", confidenceScore)
            put("is_synthetic", isSynthetic)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): TrustedTimeStamp {
            return TrustedTimeStamp(
                epochMs = json.optLong("epoch_ms", System.currentTimeMillis()),
                source = TimeSourceHierarchy.fromWire(json.optString("source", "local_unverified")),
                clockOffsetMs = json.optLong("clock_offset_ms", 0L),
                confidenceScore = json.optDouble("confidence_score", 0.5),
                isSynthetic = json.optBoolean("is_synthetic", false)
            )
        }

        fun now(
            source: TimeSourceHierarchy = TimeSourceHierarchy.LOCAL_UNVERIFIED,
            offsetMs: Long = 0L
        ): TrustedTimeStamp {
            // epochMs already includes the offset, and the same offset is kept in clockOffsetMs; a
            // clock reading of 1000 with offsetMs -200 gives epochMs 800.
            val currentMs = System.currentTimeMillis() + offsetMs
            // Confidence depends only on the source: GPS 0.99, NTS 0.90 and LOCAL_UNVERIFIED 0.40,
            // which differs from the constructor default of 0.5.
            val score = when (source) {
                TimeSourceHierarchy.GPS -> 0.99
                TimeSourceHierarchy.NTS -> 0.90
                TimeSourceHierarchy.LOCAL_UNVERIFIED -> 0.40
            }
            return TrustedTimeStamp(
                epochMs = currentMs,
                source = source,
                clockOffsetMs = offsetMs,
                confidenceScore = score,
                isSynthetic = false
            )
        }
    }
}
