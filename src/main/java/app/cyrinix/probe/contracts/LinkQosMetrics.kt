/*
 * Carries timing and loss figures for one peer link and converts them to and from a flat JSON
 * object. Its snake_case keys match in both directions. Units follow the field names: milliseconds
 * for RTT and jitter, percent for packet loss.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import org.json.JSONObject

/**
 * Quality-of-service measurements for a link to a peer.
 */
data class LinkQosMetrics(
    val linkId: String,
    val peerId: String,
    val rttMs: Long,
    val jitterMs: Double,
    val packetLossPercent: Double,
    val sloBurnRate: Double
) : Serializable {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("link_id", linkId)
        json.put("peer_id", peerId)
        json.put("rtt_ms", rttMs)
        json.put("jitter_ms", jitterMs)
        json.put("packet_loss_percent", packetLossPercent)
        json.put("slo_burn_rate", sloBurnRate)
        return json
    }

    companion object {
        fun fromJson(json: JSONObject): LinkQosMetrics {
            // Absent or unparseable fields fall back to placeholder ids and zero values instead of
            // failing.
            return LinkQosMetrics(
                linkId = json.optString("link_id", "unknown_link"),
                peerId = json.optString("peer_id", "unknown_peer"),
                rttMs = json.optLong("rtt_ms", 0L),
                jitterMs = json.optDouble("jitter_ms", 0.0),
                packetLossPercent = json.optDouble("packet_loss_percent", 0.0),
                sloBurnRate = json.optDouble("slo_burn_rate", 0.0)
            )
        }
    }
}
