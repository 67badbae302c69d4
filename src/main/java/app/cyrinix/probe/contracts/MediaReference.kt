package app.cyrinix.probe.contracts

import java.io.Serializable
import org.json.JSONObject

/**
 * MediaReference — points to a media item by kind and reference
 * instead of embedding it.
 */
data class MediaReference(
    val kind: MediaKind,
    val ref: String,
    val tsCaptureEpochMs: Long  // capture timestamp, serialized as ts_capture
) : Serializable {
    fun toJson(): JSONObject = JSONObject().apply {
        // fromJson matches kind against fixed strings, so wireName must equal them to round-trip.
        put("kind", kind.wireName)
        put("ref", ref)
        put("ts_capture", tsCaptureEpochMs)
    }

    companion object {
        /**
         * Unknown or missing kind becomes NONE, missing ref becomes empty, missing ts_capture
         * becomes 0, so parsing never fails on absent fields.
         */
        fun fromJson(json: JSONObject) = MediaReference(
            kind = when (json.optString("kind")) {
                "live"      -> MediaKind.LIVE
                "photo"     -> MediaKind.PHOTO
                "video"     -> MediaKind.VIDEO
                "recording" -> MediaKind.RECORDING
                else        -> MediaKind.NONE
            },
            ref = json.optString("ref", ""),
            tsCaptureEpochMs = json.optLong("ts_capture", 0L)
        )
    }
}
