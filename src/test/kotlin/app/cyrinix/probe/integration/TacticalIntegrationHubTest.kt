package app.cyrinix.probe.integration

import app.cyrinix.probe.contracts.AssetClass
import app.cyrinix.probe.contracts.AssetRecord
import app.cyrinix.probe.contracts.AttitudeDeg
import app.cyrinix.probe.contracts.ConfidenceLevel
import app.cyrinix.probe.contracts.LinkQuality
import app.cyrinix.probe.contracts.LinkStatus
import app.cyrinix.probe.contracts.MediaKind
import app.cyrinix.probe.contracts.MediaReference
import app.cyrinix.probe.contracts.PositionWgs84
import app.cyrinix.probe.contracts.ProvenanceSource
import app.cyrinix.probe.contracts.VelocityKmh
import org.junit.Assert.assertEquals
import org.junit.Test

class TacticalIntegrationHubTest {

    private fun drone(lat: Double) = AssetRecord(
        assetId = "uav-1",
        assetClass = AssetClass.DRONE,
        callsign = "VIPER-1",
        position = PositionWgs84(lat, -46.6, 800.0, 120.0),
        attitude = AttitudeDeg(0.0, 0.0, 0.0),
        velocity = VelocityKmh(40.0, 90.0),
        link = LinkQuality(LinkStatus.NOMINAL, 20L, -60),
        media = MediaReference(MediaKind.LIVE, "/live/uav-1", 0L),
        source = ProvenanceSource("node-1", "mavlink", false, ConfidenceLevel.VERIFIED)
    )

    @Test
    fun ingestPutsAssetOnMapAndExtendsItsStoredRoute() {
        val hub = TacticalIntegrationHub()
        hub.ingestAssetTelemetry(drone(-23.50))

        val snapshot = hub.ingestAssetTelemetry(drone(-23.51)).getOrThrow()

        assertEquals(1, snapshot.totalAssets)
        assertEquals(1, snapshot.activeFeeds)
        assertEquals(listOf(-23.50, -23.51), hub.mapEngine.getAsset("uav-1")!!.timeline.map { it.lat })
    }
}
