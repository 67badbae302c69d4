/*
 * Tests MissionMapEngine: asset tracking with listener snapshots, heartbeat-driven link
 * degradation, zoom-dependent clustering, gimbal footprints, MGRS formatting and distances. It
 * also defines the mapAsset builder that the other map tests in this package use.
 */
package app.cyrinix.probe.map

import app.cyrinix.probe.contracts.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Builds a verified, nominal-link record with live or given media at /live/<id>, using the same
 * altitude for both position altitude fields.
 */
fun mapAsset(id: String, lat: Double, lon: Double, cls: AssetClass = AssetClass.DRONE, alt: Double = 100.0, kind: MediaKind = MediaKind.LIVE) =
    AssetRecord(id, cls, "CS-$id", PositionWgs84(lat, lon, alt, alt), AttitudeDeg(0.0, 0.0, 0.0), VelocityKmh(0.0, 0.0),
        LinkQuality(LinkStatus.NOMINAL, 10L, -60), MediaReference(kind, "/live/$id", 0L),
        source = ProvenanceSource("n", "mavlink", false, ConfidenceLevel.VERIFIED))

class MissionMapEngineTest {

    @Test
    fun assetsAreTrackedAndPublishedToListeners() {
        val engine = MissionMapEngine("m1")
        val snapshots = mutableListOf<MapStateSnapshot>()
        engine.addStateListener { snapshots.add(it) }

        engine.updateAsset(mapAsset("uav-1", -23.5, -46.6), 1_000L)
        engine.updateAsset(mapAsset("cam-1", -23.5, -46.6, AssetClass.CAMERA), 1_000L)
        engine.removeAsset("cam-1")

        assertEquals(listOf(1, 2, 1), snapshots.map { it.totalAssets })
        // Adding the camera raises totalAssets to 2 but leaves activeFeeds at 1.
        assertEquals(listOf(1, 1, 1), snapshots.map { it.activeFeeds })
        assertEquals(9, snapshots.last().layers.size)
        assertEquals(listOf("uav-1"), engine.getAllAssets().map { it.assetId })
    }

    @Test
    fun heartbeatsDegradeThenDropLinksAndReportOnlyChanges() {
        val engine = MissionMapEngine()
        engine.updateAsset(mapAsset("uav-1", 0.0, 0.0), 0L)

        // The link is still nominal exactly 3000 ms after the last update and degrades 1 ms later.
        // Only status changes are returned, so the repeat check at 10000 is empty, and past 10000
        // ms the link drops to OFFLINE.
        assertTrue(engine.checkHeartbeats(3_000L).isEmpty())
        assertEquals(listOf(LinkStatus.DEGRADED), engine.checkHeartbeats(3_001L).map { it.link.status })
        assertTrue(engine.checkHeartbeats(10_000L).isEmpty())
        assertEquals(listOf(LinkStatus.OFFLINE), engine.checkHeartbeats(10_001L).map { it.link.status })
        // Re-submitting the stored record with a new timestamp counts as a fresh heartbeat, and
        // the restored NOMINAL status is reported on the next check.
        engine.updateAsset(engine.getAsset("uav-1")!!, 20_000L)
        assertEquals(listOf(LinkStatus.NOMINAL), engine.checkHeartbeats(20_001L).map { it.link.status })
    }

    @Test
    fun nearbyAssetsClusterBelowZoom14() {
        val engine = MissionMapEngine()
        engine.updateAsset(mapAsset("a", -23.5000, -46.6))
        engine.updateAsset(mapAsset("b", -23.5004, -46.6))
        engine.updateAsset(mapAsset("c", -23.6000, -46.6))

        // Assets a and b are 0.0004 degree apart, about 44 m, and merge at zoom 10. Asset c is 0.1
        // degree away and stays alone. The pair's centre is the mean latitude, -23.5002.
        val clusters = engine.computeClustering(zoomLevel = 10)
        val pair = clusters.single { it.totalCount == 2 }
        assertEquals(2, clusters.size)
        assertEquals("2 Ativos", pair.label)
        assertEquals(-23.5002, pair.centerLat, 1e-9)
        assertEquals(3, engine.computeClustering(zoomLevel = 14).size)
    }

    @Test
    fun gimbalFootprintTopCornersLieFurtherThanBottomOnes() {
        val engine = MissionMapEngine()
        // At 100 m height and a 45 degree downward pitch, the far corners at 100/tan 25 are about
        // 214 m away and the near ones at 100/tan 65 about 47 m. That fits a 40 degree vertical
        // field of view.
        val d = engine.calculateGimbalFootprint(0.0, 0.0, 100.0, 0.0, 0.0, -45.0).map { engine.computeDistanceMeters(0.0, 0.0, it.first, it.second) }
        assertEquals(100.0 / Math.tan(Math.toRadians(25.0)), d[0], 0.5)
        assertEquals(100.0 / Math.tan(Math.toRadians(65.0)), d[3], 0.5)
    }

    @Test
    fun mgrsGridAndDistances() {
        val engine = MissionMapEngine()

        assertTrue(engine.toMgrs(-23.5, -46.6).matches(Regex("23K [A-Z]{2} \\d{5} \\d{5}")))
        // 85 degrees north lies beyond the 84 degree northern limit of the UTM-based grid, so no
        // zone string is produced.
        assertEquals("POLAR", engine.toMgrs(85.0, 0.0))
        assertEquals(111_319.5, engine.computeDistanceMeters(0.0, 0.0, 1.0, 0.0), 0.1)
    }
}
