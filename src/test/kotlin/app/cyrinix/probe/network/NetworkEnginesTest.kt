/*
 * Tests two link managers. MultiSimCellularBondingManager ranks up interfaces by latency and loss
 * to choose one primary and sums the usable capacity. TacticalManetMeshCoordinator costs routes to
 * mesh gateways, purges neighbors by last-seen time, and falls back to a plain neighbor when no
 * gateway is left.
 */
package app.cyrinix.probe.network

import app.cyrinix.probe.network.MultiSimCellularBondingManager.LinkType
import app.cyrinix.probe.network.MultiSimCellularBondingManager.NetworkInterfaceState
import app.cyrinix.probe.network.TacticalManetMeshCoordinator.MeshNeighborNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkEnginesTest {

    @Test
    fun bondingPicksTheCleanestLinkAndSumsUsableCapacity() {
        val b = MultiSimCellularBondingManager()
        b.updateInterface(NetworkInterfaceState("sim1", LinkType.CELLULAR_SIM_1, true, 50, 1.0, 20_000))
        b.updateInterface(NetworkInterfaceState("wifi", LinkType.TACTICAL_WIFI, true, 20, 0.5, 50_000))
        b.updateInterface(NetworkInterfaceState("sat", LinkType.SATELLITE_STARLINK, false, 600, 0.0, 10_000))
        b.updateInterface(NetworkInterfaceState("sim2", LinkType.CELLULAR_SIM_2, true, 30, 25.0, 5_000))
        // Wi-Fi wins on its 20 ms latency and 0.5 percent loss. The satellite link is down and
        // sim2 loses 25 percent.
        assertEquals("wifi", b.getBestPrimaryInterface()!!.interfaceId)
        // Only sim1's 20,000 and Wi-Fi's 50,000 kbps count; the down link and the very lossy one
        // add nothing.
        assertEquals(70_000, b.getTotalAggregatedCapacityKbps())

        // sim3's 10 ms latency outranks Wi-Fi even though it carries only 1000 kbps, so capacity
        // does not drive the choice.
        b.updateInterface(NetworkInterfaceState("sim3", LinkType.CELLULAR_SIM_2, true, 10, 0.5, 1_000))
        assertEquals("sim3", b.getBestPrimaryInterface()!!.interfaceId)
        b.removeInterface("sim3")
        b.removeInterface("wifi")
        assertEquals("sim1", b.getBestPrimaryInterface()!!.interfaceId)
        // Whatever the removals, exactly one interface is flagged primary.
        assertEquals(1, b.getAllInterfaces().count { it.isPrimary })
    }

    @Test
    fun primaryLinkGoingDownAloneLeavesNoPrimary() {
        val b = MultiSimCellularBondingManager()
        b.updateInterface(NetworkInterfaceState("sim1", LinkType.CELLULAR_SIM_1, true, 50, 1.0, 20_000))
        // Marking the sole interface down leaves no candidate, so there is no primary.
        b.updateInterface(b.getBestPrimaryInterface()!!.copy(isUp = false))
        assertNull(b.getBestPrimaryInterface())
    }

    @Test
    fun meshRoutesToTheCheapestGatewayAndPurgesStaleNeighbors() {
        // The arguments are id, hop count (also used to build the IP and MAC), transmit cost, link
        // quality, gateway flag and last-seen time in ms.
        fun node(id: String, hops: Int, tx: Double, q: Int, gw: Boolean, seen: Long) =
            MeshNeighborNode(id, "10.1.0.$hops", "aa:bb:cc:00:00:0$hops", -60, q, hops, tx, gw, seen)
        val m = TacticalManetMeshCoordinator()
        m.registerOrUpdateNeighbor(node("relay", 1, 1.0, 100, false, 5_000))
        m.registerOrUpdateNeighbor(node("gw-near", 2, 3.0, 80, true, 1_000))
        m.registerOrUpdateNeighbor(node("gw-far", 3, 2.0, 90, true, 5_000))

        val sum = m.getTopologySummary()
        // The relay is not a gateway, so the best route is picked between the two gateways, and
        // gw-near wins at cost 36.
        assertEquals(Triple(3, "gw-near", 36.0), Triple(sum.neighborCount, sum.bestGatewayNodeId, sum.optimalRouteCost))
        assertTrue(sum.isMeshConnected)

        // gw-near, last seen at 1000 ms, is exactly 10,000 ms old at 11,000 and is kept; it is
        // purged 1 ms later.
        assertEquals(0, m.purgeStaleNeighbors(10_000, 11_000))
        assertEquals(1, m.purgeStaleNeighbors(10_000, 11_001))
        assertEquals("gw-far", m.getOptimalGatewayRoute()!!.nodeId)
        m.removeNeighbor("gw-far")
        // With no gateway left, the remaining non-gateway relay becomes the route.
        assertEquals("relay", m.getOptimalGatewayRoute()!!.nodeId)
        m.removeNeighbor("relay")
        assertNull(m.getOptimalGatewayRoute())
        assertFalse(m.getTopologySummary().isMeshConnected)
        // An empty mesh reports no connection and Double.MAX_VALUE as its route cost.
        assertEquals(Double.MAX_VALUE, m.getTopologySummary().optimalRouteCost, 0.0)
    }
}
