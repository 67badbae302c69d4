/*
 * Summarises one link as a status, RTT and signal strength, serialised to JSON with the status
 * written as its wire name.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import org.json.JSONObject

data class LinkQuality(
    val status: LinkStatus,
    val rttMs: Long,
    val rssi: Int
) : Serializable {
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("status", status.wireName)
        obj.put("rtt_ms", rttMs)
        obj.put("rssi", rssi)
        return obj
    }

    companion object {
        fun fromJson(json: JSONObject): LinkQuality {
            val statusStr = json.optString("status")
            // Only the exact strings nominal and degraded are recognised. A missing, misspelled or
            // offline value all become OFFLINE.
            val status = when (statusStr) {
                "nominal" -> LinkStatus.NOMINAL
                "degraded" -> LinkStatus.DEGRADED
                else -> LinkStatus.OFFLINE
            }
            // A missing rssi reads as -100.
            return LinkQuality(
                status = status,
                rttMs = json.optLong("rtt_ms", 0L),
                rssi = json.optInt("rssi", -100)
            )
        }
    }
}
