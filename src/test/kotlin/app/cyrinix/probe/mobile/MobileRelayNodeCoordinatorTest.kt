/*
 * Tests how MobileRelayNodeCoordinator turns per-link metric updates into whole-percent traffic
 * weights, a bonding flag, total bandwidth and the preferred primary uplink. Each
 * updateLinkMetrics call rebalances all tracked links at once.
 */
package app.cyrinix.probe.mobile

import app.cyrinix.probe.mobile.MobileRelayNodeCoordinator.LinkInterfaceType
import app.cyrinix.probe.mobile.MobileRelayNodeCoordinator.LinkInterfaceType.CELLULAR_PRIMARY_5G
import app.cyrinix.probe.mobile.MobileRelayNodeCoordinator.LinkInterfaceType.CELLULAR_SECONDARY_4G
import app.cyrinix.probe.mobile.MobileRelayNodeCoordinator.LinkInterfaceType.SATELLITE_UPLINK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MobileRelayNodeCoordinatorTest {

    /**
     * Reads the weights of the three tracked links in a fixed order: 5G, 4G, satellite.
     */
    private fun MobileRelayNodeCoordinator.weights() =
        listOf(CELLULAR_PRIMARY_5G, CELLULAR_SECONDARY_4G, SATELLITE_UPLINK).map { getInterfaceStatus(it)!!.trafficWeightPercentage }

    @Test
    fun linkUpdatesRebalanceWeightsAndPrimary() {
        val n = MobileRelayNodeCoordinator()
        n.updateLinkMetrics(CELLULAR_PRIMARY_5G, true, 35, 0.5, 25_000)
        // Weights are whole percentages and can add up to 99. An updated clean 5G link shares
        // traffic with 4G, which turns bonding on.
        assertEquals(listOf(50, 49, 0), n.weights())
        val st = n.getBaseStationStatus()
        assertEquals(CELLULAR_PRIMARY_5G, st.activePrimaryInterface)
        assertTrue(st.isBondingActive)
        assertEquals(35_000, st.totalBandwidthKbps)

        // 4G at 20 percent loss drops to weight 0, leaving 5G with all traffic and bonding off.
        n.updateLinkMetrics(CELLULAR_SECONDARY_4G, true, 60, 20.0, 10_000)
        assertEquals(listOf(100, 0, 0), n.weights())
        assertFalse(n.getBaseStationStatus().isBondingActive)

        n.updateLinkMetrics(SATELLITE_UPLINK, true, 120, 0.0, 15_000)
        n.updateLinkMetrics(CELLULAR_PRIMARY_5G, true, 35, 12.0, 25_000)
        // Once 5G degrades to 12 percent loss, the loss-free satellite link takes the larger share
        // and becomes the optimal primary despite its 120 ms latency.
        assertEquals(listOf(46, 0, 53), n.weights())
        assertEquals(SATELLITE_UPLINK, n.getOptimalPrimaryUplink())
    }

    @Test
    fun allLossyLinksShareFullWeightAndUnknownLinksAreIgnored() {
        val n = MobileRelayNodeCoordinator()
        n.updateLinkMetrics(CELLULAR_PRIMARY_5G, true, 35, 50.0, 25_000)
        n.updateLinkMetrics(CELLULAR_SECONDARY_4G, true, 60, 30.0, 10_000)
        // When every up link is lossy, each keeps a full 100 weight instead of being zeroed, and
        // 5G is chosen as primary.
        assertEquals(listOf(100, 100, 0), n.weights())
        assertEquals(CELLULAR_PRIMARY_5G, n.getOptimalPrimaryUplink())

        // TACTICAL_WIFI_MESH is not one of the tracked links, so its update is ignored and the
        // other weights stay as they were.
        n.updateLinkMetrics(LinkInterfaceType.TACTICAL_WIFI_MESH, true, 5, 0.0, 90_000)
        assertNull(n.getInterfaceStatus(LinkInterfaceType.TACTICAL_WIFI_MESH))
        assertEquals(listOf(100, 100, 0), n.weights())
    }
}
