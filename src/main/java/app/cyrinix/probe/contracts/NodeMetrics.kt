/*
 * Holds one node's resource, thermal and streaming snapshot, including per-link QoS entries. It
 * converts to and from JSON with snake_case keys, nesting each link as an object in the links_qos
 * array. It can also render a subset of the fields as OpenMetrics gauge text. fromJson fills any
 * missing key with a fixed default, so partial payloads still decode.
 */
package app.cyrinix.probe.contracts

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

data class NodeMetrics(
    val nodeId: String,
    val nodeRole: String,
    val timestampEpochMs: Long,
    val cpuUsagePercent: Double,
    val memoryUsageMb: Double,
    val batteryLevelPercent: Int,
    val socTempCelsius: Double,
    val activeViewers: Int,
    val txBitrateKbps: Double,
    val droppedFrames: Long,
    val isHealthy: Boolean,
    val linksQos: List<LinkQosMetrics> = emptyList()
) : Serializable {
    /**
     * links_qos is always written, so an empty list is serialized as [] rather than being left
     * out.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("node_id", nodeId)
        put("node_role", nodeRole)
        put("timestamp_epoch_ms", timestampEpochMs)
        put("cpu_usage_percent", cpuUsagePercent)
        put("memory_usage_mb", memoryUsageMb)
        put("battery_level_percent", batteryLevelPercent)
        put("soc_temp_celsius", socTempCelsius)
        put("active_viewers", activeViewers)
        put("tx_bitrate_kbps", txBitrateKbps)
        put("dropped_frames", droppedFrames)
        put("is_healthy", isHealthy)
        val arr = JSONArray()
        linksQos.forEach { arr.put(it.toJson()) }
        put("links_qos", arr)
    }

    /**
     * Only cpu, SoC temperature, viewers and bitrate are emitted. Each gets HELP and TYPE lines
     * and then one sample labelled with node_id and role, interpolated as they are.
     */
    fun toOpenMetrics(): String {
        val sb = StringBuilder()
        sb.append("# HELP cyrinix_node_cpu_usage CPU usage percentage\n")
        sb.append("# TYPE cyrinix_node_cpu_usage gauge\n")
        // A Double is printed through Kotlin's toString, so 42.5 gives "... } 42.5".
        sb.append("cyrinix_node_cpu_usage{node_id=\"$nodeId\",role=\"$nodeRole\"} $cpuUsagePercent\n")
        
        sb.append("# HELP cyrinix_node_soc_temp_celsius SoC temperature in celsius\n")
        sb.append("# TYPE cyrinix_node_soc_temp_celsius gauge\n")
        sb.append("cyrinix_node_soc_temp_celsius{node_id=\"$nodeId\",role=\"$nodeRole\"} $socTempCelsius\n")
        
        sb.append("# HELP cyrinix_node_active_viewers Current active viewers\n")
        sb.append("# TYPE cyrinix_node_active_viewers gauge\n")
        sb.append("cyrinix_node_active_viewers{node_id=\"$nodeId\",role=\"$nodeRole\"} $activeViewers\n")

        sb.append("# HELP cyrinix_node_tx_bitrate_kbps Transmission bitrate in kbps\n")
        sb.append("# TYPE cyrinix_node_tx_bitrate_kbps gauge\n")
        sb.append("cyrinix_node_tx_bitrate_kbps{node_id=\"$nodeId\",role=\"$nodeRole\"} $txBitrateKbps\n")

        return sb.toString()
    }

    companion object {
        /**
         * With no links_qos key the list stays empty. Defaults include battery 100, temperature
         * 25.0, healthy true and a timestamp of the current decode time, so an empty object reads
         * as a fresh, healthy relay.
         */
        fun fromJson(json: JSONObject): NodeMetrics {
            val qos = mutableListOf<LinkQosMetrics>()
            json.optJSONArray("links_qos")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // optJSONObject yields null for entries that are not objects, so those entries
                    // are skipped instead of failing the decode.
                    arr.optJSONObject(i)?.let { qos.add(LinkQosMetrics.fromJson(it)) }
                }
            }
            return NodeMetrics(
                nodeId = json.optString("node_id", "unknown_node"),
                nodeRole = json.optString("node_role", "relay"),
                timestampEpochMs = json.optLong("timestamp_epoch_ms", System.currentTimeMillis()),
                cpuUsagePercent = json.optDouble("cpu_usage_percent", 0.0),
                memoryUsageMb = json.optDouble("memory_usage_mb", 0.0),
                batteryLevelPercent = json.optInt("battery_level_percent", 100),
                socTempCelsius = json.optDouble("soc_temp_celsius", 25.0),
                activeViewers = json.optInt("active_viewers", 0),
                txBitrateKbps = json.optDouble("tx_bitrate_kbps", 0.0),
                droppedFrames = json.optLong("dropped_frames", 0L),
                isHealthy = json.optBoolean("is_healthy", true),
                linksQos = qos
            )
        }
    }
}
