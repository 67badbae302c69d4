/*
 * Covers the map-side helper components: anchored video players, geofence evaluation, layer packs,
 * evidence records with eco mode, and geodesic analysis. Each test builds its component directly
 * and feeds it records made with the shared mapAsset helper. Expected values are worked distances,
 * areas and sample counts rather than snapshots.
 */
package app.cyrinix.probe.map

import app.cyrinix.probe.contracts.AssetClass
import app.cyrinix.probe.contracts.MediaKind
import app.cyrinix.probe.contracts.TimelinePoint
import app.cyrinix.probe.map.AnchoredPlayerManager.PlayerMode
import app.cyrinix.probe.map.GeofenceAndCollaborationEngine.GeofenceType
import app.cyrinix.probe.map.GeofenceAndCollaborationEngine.GeofenceZone
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class MapToolsTest {

    @Test
    fun anchoredPlayersOpenSwitchAndCloseOnRoute() {
        val players = AnchoredPlayerManager()
        val live = players.openPlayer(mapAsset("uav-1", 0.0, 0.0))
        // A recording-class asset with recorded media opens a player that is not synced to the
        // live edge, unlike the live drone above.
        val recorded = players.openPlayer(mapAsset("rec-1", 0.0, 0.0, AssetClass.RECORDING, kind = MediaKind.RECORDING), PlayerMode.POPOUT_WINDOW)

        assertTrue(live.isLiveEdgeSynced)
        assertFalse(recorded.isLiveEdgeSynced)
        assertFalse(players.toggleAudioMute(live.sessionId))
        // Setting a player to CLOSED removes its session, so it is no longer returned by
        // getSession or getAllSessions.
        assertTrue(players.setPlayerMode(live.sessionId, PlayerMode.CLOSED))
        assertNull(players.getSession(live.sessionId))
        assertEquals(listOf(recorded), players.getAllSessions())

        val routed = mapAsset("uav-2", 0.0, 0.0).copy(timeline = listOf(TimelinePoint(1_000L, 1.0, 1.0, 0.0), TimelinePoint(3_000L, 3.0, 3.0, 0.0)))
        // 1800 ms lies between the points at 1000 and 3000 ms, and the stored 1000 ms point is
        // returned as is, carrying its own timestamp.
        assertEquals(1_000L, players.getSynchronizedRoutePoint(routed, 1_800L)!!.timestampEpochMs)
    }

    @Test
    fun geofenceTypesBreachByPositionAndAltitude() {
        val engine = GeofenceAndCollaborationEngine()
        val square = listOf(0.0 to 0.0, 0.0 to 10.0, 10.0 to 10.0, 10.0 to 0.0)
        engine.addGeofence(GeofenceZone("nfz", "NFZ", GeofenceType.EXCLUSION_NFZ, square, maxAltMsl = 200.0))
        engine.addGeofence(GeofenceZone("keep", "Box", GeofenceType.INCLUSION_KEEP_IN, square))
        engine.addGeofence(GeofenceZone("ring", "Ring", GeofenceType.ALERT_PERIMETER, square, maxAltMsl = 50.0))
        engine.addGeofence(GeofenceZone("off", "Off", GeofenceType.ALERT_PERIMETER, square, active = false))

        // Places the asset at longitude 5 with the given latitude and altitude, and collects only
        // the violation type names.
        fun types(lat: Double, alt: Double) = engine.evaluateAsset(mapAsset("u", lat, 5.0, alt = alt)).map { it.violationType }.toSet()
        // At latitude 5 and 150 m the asset is inside every polygon. It is below the no-fly
        // ceiling and inside the keep-in box, so it gives an NFZ breach and a perimeter entry. The
        // inactive zone never reports.
        assertEquals(setOf("NFZ_BREACH", "PERIMETER_ENTRY"), types(5.0, 150.0))
        assertEquals(setOf("PERIMETER_ENTRY"), types(5.0, 300.0))
        // At latitude 15 the asset is outside the square, so only the keep-in zone complains.
        assertEquals(setOf("KEEP_IN_BREACH"), types(15.0, 150.0))
        // History keeps every violation ever returned: two, then one, then one, for four in all.
        assertEquals(4, engine.getViolationsHistory().size)
    }

    @Test
    fun keepInBreachesAboveTheAltitudeBand() {
        val engine = GeofenceAndCollaborationEngine()
        engine.addGeofence(GeofenceZone("keep", "Box", GeofenceType.INCLUSION_KEEP_IN, listOf(0.0 to 0.0, 0.0 to 10.0, 10.0 to 10.0, 10.0 to 0.0)))
        // With no ceiling passed, 600 m breaches the keep-in zone even inside the square, so its
        // default altitude band tops out below 600.
        assertEquals(listOf("KEEP_IN_BREACH"), engine.evaluateAsset(mapAsset("u", 5.0, 5.0, alt = 600.0)).map { it.violationType })
        assertEquals(listOf("KEEP_IN_BREACH"), engine.evaluateAsset(mapAsset("u", 15.0, 5.0, alt = 600.0)).map { it.violationType })
    }

    @Test
    fun layerPackExportsAndImportsOntoAnotherController() {
        val source = LayerController()
        // The out-of-range opacity of 1.4 is accepted and stored as 1.0, as the import check
        // further down shows.
        assertTrue(source.setLayerOpacity("layer-drones", 1.4))
        assertTrue(source.setLayerVisibility("layer-photos", false))
        // A z-order of 20 is what brings layer-targets to the front of getSortedLayers on the
        // importing controller.
        source.setLayerZOrder("layer-targets", 20)
        source.setLayerBlendMode("layer-targets", LayerController.BlendMode.SCREEN)
        assertFalse(source.setLayerVisibility("layer-nope", false))

        val target = LayerController()
        assertTrue(target.importLayerPack(source.exportLayerPack()))

        assertEquals("layer-targets", target.getSortedLayers().first().layerId)
        assertEquals(LayerController.BlendMode.SCREEN, target.getLayer("layer-targets")!!.blendMode)
        assertEquals(1.0, target.getLayer("layer-drones")!!.opacity, 0.0)
        assertFalse(target.getLayer("layer-photos")!!.visible)
        // A pack that names an unknown blend mode is refused as a whole.
        assertFalse(target.importLayerPack("{\"layers\":[{\"layerId\":\"layer-feeds\",\"blendMode\":\"GLOW\"}]}"))
    }

    @Test
    fun evidenceIsHashedAndEcoModeCapsFrameRate() {
        val manager = MapEvidenceAndEcoModeManager()
        val record = manager.createEvidenceRecord("abc".toByteArray(), "23K PQ 123 456", "VIPER \"1\"", timestampEpochMs = 7L)

        // The expected value is the SHA-256 of the three bytes of "abc", in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", record.sha256Checksum)
        // The spaces in the grid reference become underscores in the generated file name.
        assertTrue(record.fileName.endsWith("_23K_PQ_123_456.png"))
        val meta = JSONObject(record.metadataJson)
        assertEquals("VIPER \"1\"", meta.getString("operator"))
        assertEquals(record.sha256Checksum, meta.getString("sha256"))

        // Rendering runs at 60 fps by default; eco mode applies the cap that is passed in.
        assertEquals(60, manager.currentRenderFps)
        manager.setEconomicMode(true, 10)
        assertEquals(10, manager.currentRenderFps)
    }

    @Test
    fun geoAnalysisMeasuresBearingAreaAndLineOfSight() {
        val geo = TacticalGeoAnalysisEngine()
        // 111,319.5 m per degree fits a sphere with the WGS84 equatorial radius, and due north
        // gives a bearing of 0.
        val north = geo.measureDirect(0.0, 0.0, 0.0, 1.0, 0.0, 0.0)
        assertEquals(111_319.5, north.distanceMeters, 0.1)
        assertEquals(0.0, north.bearingDegrees, 1e-9)
        // A purely westward move gives a bearing of 270. The slant range combines ground distance
        // with the 400 m height difference as a right triangle.
        val west = geo.measureDirect(0.0, 0.0, 0.0, 0.0, -0.027, 400.0)
        assertEquals(270.0, west.bearingDegrees, 1e-9)
        assertEquals(Math.hypot(west.distanceMeters, 400.0), west.slantRangeMeters, 1e-6)

        val side = 0.01
        // Sides of 0.01 degree at the equator are about 1113.19 m, so the area is checked to
        // within 1 percent of their square.
        val area = geo.computePolygonAreaSqMeters(listOf(0.0 to 0.0, 0.0 to side, side to side, side to 0.0))
        assertEquals(1_113.19 * 1_113.19, area, 1_113.19 * 1_113.19 * 0.01)

        // The ridge at latitudes 0.004 to 0.006 rises to 500 m and cuts the level 100 m sight
        // line.
        val hill = { lat: Double, _: Double -> if (lat in 0.004..0.006) 500.0 else 0.0 }
        val blocked = geo.checkLineOfSight(0.0, 0.0, 100.0, 0.01, 0.0, 100.0, hill)
        assertFalse(blocked.isClearLineOfSight)
        assertEquals(500.0, blocked.obstructionElevationMsl!!, 0.0)
        // Terrain exactly level with the 100 m line still counts as clear.
        assertTrue(geo.checkLineOfSight(0.0, 0.0, 100.0, 0.01, 0.0, 100.0, { _, _ -> 100.0 }).isClearLineOfSight)
    }

    @Test
    fun lineOfSightCountsTheSamplesItChecked() {
        val geo = TacticalGeoAnalysisEngine()
        val hill = { lat: Double, _: Double -> if (lat in 0.004..0.006) 500.0 else 0.0 }
        // The counts fit 19 evenly spaced interior samples taken at twentieths of the path. The
        // check stops at the first obstructed sample, and the eighth sits at latitude 0.004, the
        // ridge's edge.
        assertEquals(8, geo.checkLineOfSight(0.0, 0.0, 100.0, 0.01, 0.0, 100.0, hill).samplePointsChecked)
        assertEquals(19, geo.checkLineOfSight(0.0, 0.0, 100.0, 0.01, 0.0, 100.0, { _, _ -> 0.0 }).samplePointsChecked)
    }

    @Test
    fun polygonAreaAcrossTheAntimeridian() {
        // The two longitudes are 0.01 degree apart across the antimeridian, so the area must match
        // the ordinary small square, not a band around the globe.
        val area = TacticalGeoAnalysisEngine().computePolygonAreaSqMeters(listOf(0.0 to 179.995, 0.0 to -179.995, 0.01 to -179.995, 0.01 to 179.995))
        assertEquals(1_113.19 * 1_113.19, area, 1_113.19 * 1_113.19 * 0.01)
    }
}
