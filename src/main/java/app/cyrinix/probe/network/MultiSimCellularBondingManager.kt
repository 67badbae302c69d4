package app.cyrinix.probe.network

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks link state across Multi-SIM cards, WiFi hotspots, and Satellite links.
 * Marks the healthiest up link as primary and reports the combined capacity
 * of the usable links.
 */
class MultiSimCellularBondingManager {

    enum class LinkType {
        CELLULAR_SIM_1,
        CELLULAR_SIM_2,
        TACTICAL_WIFI,
        SATELLITE_STARLINK
    }

    data class NetworkInterfaceState(
        val interfaceId: String,
        val type: LinkType,
        val isUp: Boolean,
        val rttMs: Long,
        val packetLossPercent: Double,
        val capacityKbps: Int,
        var isPrimary: Boolean = false
    )

    private val interfaces = ConcurrentHashMap<String, NetworkInterfaceState>()

    fun updateInterface(iface: NetworkInterfaceState) {
        interfaces[iface.interfaceId] = iface
        recalculateBonding()
    }

    fun removeInterface(interfaceId: String) {
        interfaces.remove(interfaceId)
        recalculateBonding()
    }

    fun getTotalAggregatedCapacityKbps(): Int {
        // Counts every up link under 20% loss, primary or not; returns 0 when none qualify.
        return interfaces.values.filter { it.isUp && it.packetLossPercent < 20.0 }.sumOf { it.capacityKbps }
    }

    fun getBestPrimaryInterface(): NetworkInterfaceState? {
        return interfaces.values.firstOrNull { it.isPrimary }
    }

    fun getAllInterfaces(): List<NetworkInterfaceState> = interfaces.values.toList()

    private fun recalculateBonding() {
        val upIfaces = interfaces.values.filter { it.isUp }
        // When no link is up every primary flag is cleared, so no down link stays primary.
        if (upIfaces.isEmpty()) {
            interfaces.values.forEach { it.isPrimary = false }
            return
        }

        // Best interface is determined by lowest loss and lowest RTT
        val best = upIfaces.minWithOrNull(compareBy<NetworkInterfaceState> { it.packetLossPercent }.thenBy { it.rttMs })
        
        // Assign primary status to the best interface
        interfaces.values.forEach {
            // This flips the flag on the stored instance, which is the object the caller passed
            // in. Down links are cleared, and on a tie the first minimum in map order wins.
            it.isPrimary = (it.interfaceId == best?.interfaceId)
        }
    }
}
