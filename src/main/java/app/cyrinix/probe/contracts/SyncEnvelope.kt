/*
 * Carries one synchronized message with its type, ids, sender, timestamp and JSON payload, and
 * converts it to and from JSON. Java serialization goes through writeReplace, which swaps in
 * SerializedForm holding the payload as text. Its readResolve then parses that text back into a
 * new envelope. fromJson puts in defaults for missing keys.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import java.util.UUID

import org.json.JSONObject

/**
 * Envelope wrapping a single synchronized message and its metadata.
 */
data class SyncEnvelope(
    val type: SyncMessageType,
    val msgId: String = UUID.randomUUID().toString(),
    val missionId: String,
    val senderId: String,
    val timestamp: TrustedTimeStamp,
    val payload: JSONObject
) : Serializable {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("type", type.wireName)
            put("msg_id", msgId)
            put("mission_id", missionId)
            put("sender_id", senderId)
            put("timestamp", timestamp.toJson())
            put("payload", payload)
        }
    }

    /**
     * JSONObject is not Serializable, so Java serialization writes this form, with the payload as
     * its JSON text, and reads it back as an envelope.
     */
    private fun writeReplace(): Any = SerializedForm(type, msgId, missionId, senderId, timestamp, payload.toString())

    private class SerializedForm(
        val type: SyncMessageType,
        val msgId: String,
        val missionId: String,
        val senderId: String,
        val timestamp: TrustedTimeStamp,
        val payload: String
    ) : Serializable {
        // Parsing the stored text yields a fresh JSONObject, and readResolve makes readers receive
        // a SyncEnvelope rather than this private form.
        private fun readResolve(): Any = SyncEnvelope(type, msgId, missionId, senderId, timestamp, JSONObject(payload))
    }

    companion object {
        fun fromJson(json: JSONObject): SyncEnvelope {
            val typeStr = json.optString("type", SyncMessageType.ASSET_UPDATE.wireName)
            // An unknown or missing type string gives ASSET_UPDATE instead of failing, so "foo"
            // becomes ASSET_UPDATE.
            val type = SyncMessageType.values().find { it.wireName == typeStr } ?: SyncMessageType.ASSET_UPDATE
            // A missing msg_id gets a new random UUID, so parsing the same id-less JSON twice
            // gives two different ids.
            return SyncEnvelope(
                type = type,
                msgId = json.optString("msg_id", UUID.randomUUID().toString()),
                missionId = json.optString("mission_id", "default_mission"),
                senderId = json.optString("sender_id", "unknown_node"),
                timestamp = TrustedTimeStamp.fromJson(json.optJSONObject("timestamp") ?: JSONObject()),
                payload = json.optJSONObject("payload") ?: JSONObject()
            )
        }
    }
}
