/*
 * Describes an external data source and converts it to and from a snake_case JSONObject. toJson
 * writes every field, using each enum's wireName and leaving out the error message when it is
 * null. fromJson reads the same keys back, fills in defaults for missing ones and maps
 * unrecognised enum strings to a fallback constant.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import java.util.UUID

import org.json.JSONObject

/**
 * Unless the caller says otherwise, a source refreshes every 30000 ms, is UNVERIFIED, OK and not
 * allowlisted, has isEmconBlocked set to true, and has lastUpdatedEpochMs at 0.
 */
data class ExternalSource(
    val sourceId: String,
    val name: String,
    val type: ExternalSourceType,
    val url: String,
    val refreshIntervalMs: Long = 30000L,
    val confidence: ConfidenceLevel = ConfidenceLevel.UNVERIFIED,
    val state: ExternalSourceState = ExternalSourceState.OK,
    val allowlisted: Boolean = false,
    val isEmconBlocked: Boolean = true,
    val lastUpdatedEpochMs: Long = 0L,
    val errorMessage: String? = null
) : Serializable {

    fun toJson(): JSONObject = JSONObject().apply {
        put("source_id", sourceId)
        put("name", name)
        put("type", type.wireName)
        put("url", url)
        put("refresh_interval_ms", refreshIntervalMs)
        put("confidence", confidence.wireName)
        put("state", state.wireName)
        put("allowlisted", allowlisted)
        put("is_emcon_blocked", isEmconBlocked)
        put("last_updated_epoch_ms", lastUpdatedEpochMs)
        // The key is left out rather than written as null, and fromJson's has() check turns that
        // absence back into a null errorMessage.
        errorMessage?.let { put("error_message", it) }
    }

    companion object {
        /**
         * Missing keys take the same defaults as the constructor, except source_id. For a missing
         * source_id it generates a new random UUID, so parsing the same id-less JSON twice gives
         * two different ids.
         */
        fun fromJson(json: JSONObject): ExternalSource {
            // Enum strings must match exactly, so "API" in upper case falls back like any unknown
            // value. Type falls back to LINK, confidence to UNVERIFIED and state to OK.
            return ExternalSource(
                sourceId = json.optString("source_id", UUID.randomUUID().toString()),
                name = json.optString("name", "External Source"),
                type = when (json.optString("type")) {
                    "api" -> ExternalSourceType.API
                    "feed" -> ExternalSourceType.FEED
                    "file" -> ExternalSourceType.FILE
                    else -> ExternalSourceType.LINK
                },
                url = json.optString("url", ""),
                refreshIntervalMs = json.optLong("refresh_interval_ms", 30000L),
                confidence = when (json.optString("confidence")) {
                    "verified" -> ConfidenceLevel.VERIFIED
                    "partially_verified" -> ConfidenceLevel.PARTIALLY_VERIFIED
                    else -> ConfidenceLevel.UNVERIFIED
                },
                state = when (json.optString("state")) {
                    "loading" -> ExternalSourceState.LOADING
                    "failed" -> ExternalSourceState.FAILED
                    "emcon_muted" -> ExternalSourceState.EMCON_MUTED
                    else -> ExternalSourceState.OK
                },
                allowlisted = json.optBoolean("allowlisted", false),
                isEmconBlocked = json.optBoolean("is_emcon_blocked", true),
                lastUpdatedEpochMs = json.optLong("last_updated_epoch_ms", 0L),
                errorMessage = if (json.has("error_message")) json.optString("error_message") else null
            )
        }
    }
}
