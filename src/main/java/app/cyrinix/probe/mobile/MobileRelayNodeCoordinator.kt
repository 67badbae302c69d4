package app.cyrinix.probe.mobile

import java.util.concurrent.ConcurrentHashMap

/**
 * MobileRelayNodeCoordinator tracks several simultaneous uplinks (cellular 5G/4G,
 * tactical WiFi mesh, satellite) and shifts traffic weights between them based on
 * their reported connectivity and packet loss.
 */
class MobileRelayNodeCoordinator(
    val nodeId: String = "mobile-node-01",
    val baseStationCallsign: String = "COMMAND_VEHICLE_ALPHA"
) {

    enum class LinkInterfaceType {
        CELLULAR_PRIMARY_5G,
        CELLULAR_SECONDARY_4G,
        TACTICAL_WIFI_MESH,
        SATELLITE_UPLINK
    }

    data class UplinkInterfaceStatus(
        val interfaceType: LinkInterfaceType,
        val interfaceName: String,
        var isConnected: Boolean,
        var rttLatencyMs: Long,
        var packetLossPercent: Double,
        var currentBandwidthKbps: Int,
        var trafficWeightPercentage: Int // 0 to 100
    )

    data class MobileBaseStationStatus(
        val nodeId: String,
        val callsign: String,
        val activePrimaryInterface: LinkInterfaceType,
        val isBondingActive: Boolean,
        val totalBandwidthKbps: Int,
        val batteryPercent: Int,
        val isExternalPowerConnected: Boolean,
        val connectedClientsCount: Int
    )

    // Map of active modem interfaces tracking link stability
    private val interfaces = ConcurrentHashMap<LinkInterfaceType, UplinkInterfaceStatus>().apply {
        put(
            LinkInterfaceType.CELLULAR_PRIMARY_5G,
            UplinkInterfaceStatus(
                interfaceType = LinkInterfaceType.CELLULAR_PRIMARY_5G,
                interfaceName = "rmnet_data0",
                isConnected = true,
                rttLatencyMs = 35L,
                packetLossPercent = 0.5,
                currentBandwidthKbps = 25000, // 25 Mbps
                trafficWeightPercentage = 60
            )
        )
        put(
            LinkInterfaceType.CELLULAR_SECONDARY_4G,
            UplinkInterfaceStatus(
                interfaceType = LinkInterfaceType.CELLULAR_SECONDARY_4G,
                interfaceName = "rmnet_data1",
                isConnected = true,
                rttLatencyMs = 60L,
                packetLossPercent = 1.0,
                currentBandwidthKbps = 10000, // 10 Mbps
                trafficWeightPercentage = 40
            )
        )
        put(
            LinkInterfaceType.SATELLITE_UPLINK,
            UplinkInterfaceStatus(
                interfaceType = LinkInterfaceType.SATELLITE_UPLINK,
                interfaceName = "eth_sat0",
                isConnected = false,
                rttLatencyMs = 120L,
                packetLossPercent = 0.0,
                currentBandwidthKbps = 15000, // 15 Mbps
                trafficWeightPercentage = 0
            )
        )
    }

    /**
     * Receives active state metrics for a selected link and re-balances link aggregation weights.
     */
    fun updateLinkMetrics(
        interfaceType: LinkInterfaceType,
        isConnected: Boolean,
        rttMs: Long,
        lossPercent: Double,
        bandwidthKbps: Int
    ) {
        // TACTICAL_WIFI_MESH has no entry in the map, so its updates are dropped and no rebalance
        // runs.
        val link = interfaces[interfaceType] ?: return
        link.isConnected = isConnected
        link.rttLatencyMs = rttMs
        link.packetLossPercent = lossPercent
        link.currentBandwidthKbps = bandwidthKbps

        // Weights are recomputed after every update, even when the values did not change.
        rebalanceTrafficWeights()
    }

    /**
     * Calculates weighted traffic distributions across connected links.
     * A link with 15% loss or more gets a weight of zero.
     */
    private fun rebalanceTrafficWeights() {
        val activeLinks = interfaces.values.filter { it.isConnected && it.packetLossPercent < 15.0 }

        // If every connected link has 15% loss or more, each of them gets 100, so two such links
        // add up to 200.
        if (activeLinks.isEmpty()) {
            // Emergency failover: use any alive link, or reset weights if all links are dead
            interfaces.values.forEach { it.trafficWeightPercentage = if (it.isConnected) 100 else 0 }
            return
        }

        // Quality score per link is its delivery rate (100 - loss), at least 1.0
        val totalQuality = activeLinks.sumOf { (100.0 - it.packetLossPercent).coerceAtLeast(1.0) }

        activeLinks.forEach { link ->
            val linkQuality = (100.0 - link.packetLossPercent).coerceAtLeast(1.0)
            // Truncation can leave the weights short of 100. With 5G at 0.5% loss and 4G at 1.0%,
            // the total quality is 198.5, so 5G gets 50 (from 50.1) and 4G gets 49 (from 49.9),
            // which adds up to 99.
            link.trafficWeightPercentage = ((linkQuality / totalQuality) * 100.0).toInt()
        }

        // Clear weight for disconnected/unstable links
        interfaces.values.filter { !activeLinks.contains(it) }.forEach {
            it.trafficWeightPercentage = 0
        }
    }

    /**
     * Selects the primary optimal uplink interface.
     */
    fun getOptimalPrimaryUplink(): LinkInterfaceType {
        // Find connected link with loss under 10% and lowest latency
        val bestLink = interfaces.values
            .filter { it.isConnected && it.packetLossPercent < 10.0 }
            .minByOrNull { it.rttLatencyMs }

        // Falls back to 5G even when 5G is disconnected or lossy, so the result is not always a
        // usable link.
        return bestLink?.interfaceType ?: LinkInterfaceType.CELLULAR_PRIMARY_5G
    }

    /**
     * Generates the current self-health status of the mobile base station.
     */
    fun getBaseStationStatus(batteryPct: Int = 95, extPower: Boolean = true, clients: Int = 6): MobileBaseStationStatus {
        val primary = getOptimalPrimaryUplink()
        // This sum includes connected links with zero weight, so it can exceed the bandwidth that
        // actually carries traffic.
        val totalBw = interfaces.values.filter { it.isConnected }.sumOf { it.currentBandwidthKbps }
        // A connected link with 15% loss or more holds weight 0, so it does not count toward
        // bonding.
        val activeCount = interfaces.values.count { it.isConnected && it.trafficWeightPercentage > 0 }

        return MobileBaseStationStatus(
            nodeId = nodeId,
            callsign = baseStationCallsign,
            activePrimaryInterface = primary,
            isBondingActive = activeCount > 1,
            totalBandwidthKbps = totalBw,
            batteryPercent = batteryPct,
            isExternalPowerConnected = extPower,
            connectedClientsCount = clients
        )
    }

    fun getInterfaceStatus(type: LinkInterfaceType): UplinkInterfaceStatus? {
        // Returns the stored instance, so later updates and rebalances show through it.
        return interfaces[type]
    }
}
