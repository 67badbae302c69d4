/*
 * Exercises TacticalIntegrationHub as the single entry point that feeds telemetry into its map,
 * geofence, RBAC, player and operator-log components. Each test reads results back through the
 * hub's exposed engines. Together they cover route accumulation, role-gated player sessions with
 * revocation, and geofence alerts raised during ingest.
 */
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
import app.cyrinix.probe.contracts.TacticalRole
import app.cyrinix.probe.map.AnchoredPlayerManager.PlayerMode
import app.cyrinix.probe.map.GeofenceAndCollaborationEngine.GeofenceType
import app.cyrinix.probe.map.GeofenceAndCollaborationEngine.GeofenceZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TacticalIntegrationHubTest {

    /**
     * Every call yields the same asset id and live media path, so repeated ingests update one
     * asset and only the latitude changes.
     */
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

        // A second report for uav-1 leaves totalAssets at 1 and appends the new point to the
        // stored timeline after the first one.
        val snapshot = hub.ingestAssetTelemetry(drone(-23.51)).getOrThrow()

        assertEquals(1, snapshot.totalAssets)
        assertEquals(1, snapshot.activeFeeds)
        assertEquals(listOf(-23.50, -23.51), hub.mapEngine.getAsset("uav-1")!!.timeline.map { it.lat })
    }

    @Test
    fun playerSessionNeedsAFeedRoleAndRevokeSeversIt() {
        val hub = TacticalIntegrationHub()
        hub.ingestAssetTelemetry(drone(-23.50))

        assertTrue(hub.requestPlayerSession("ana", "uav-1").exceptionOrNull() is SecurityException)
        hub.rbacManager.grantRole("ana", TacticalRole.FIELD_OPERATOR).getOrThrow()
        hub.rbacManager.grantRole("tec", TacticalRole.TECH_ADMIN).getOrThrow()
        // TECH_ADMIN is refused a player session while FIELD_OPERATOR is accepted further down, so
        // holding a role is not enough; the role itself must allow feeds.
        assertTrue(hub.requestPlayerSession("tec", "uav-1").exceptionOrNull() is SecurityException)
        // A user with a feed role who asks for an unknown asset gets IllegalArgumentException, not
        // SecurityException.
        assertTrue(hub.requestPlayerSession("ana", "uav-404").exceptionOrNull() is IllegalArgumentException)

        val session = hub.requestPlayerSession("ana", "uav-1", PlayerMode.FULLSCREEN).getOrThrow()
        assertEquals("/live/uav-1", session.streamUrlOrFilePath)

        // Revoking returns the number of sessions closed. It closes the same session object that
        // was handed out, drops it from the player manager, removes the user's role so later
        // requests fail, and logs REVOKE_AND_SEVER as the last action.
        assertEquals(1, hub.revokeUserAndSeverConnections("ana"))
        assertEquals(PlayerMode.CLOSED, session.mode)
        assertNull(hub.playerManager.getSession(session.sessionId))
        assertTrue(hub.requestPlayerSession("ana", "uav-1").exceptionOrNull() is SecurityException)
        assertEquals("REVOKE_AND_SEVER", hub.operatorLogManager.getActionLogs().last().actionType)
    }

    @Test
    fun ingestInsideANoFlyZoneLogsAnAlertAndKeepsTheAsset() {
        val hub = TacticalIntegrationHub()
        // The square covers latitudes -23.6 to -23.4 and longitudes -46.7 to -46.5 with a 1000 m
        // ceiling, so the drone at -23.50, -46.6 and 800 m sits inside it.
        hub.geofenceEngine.addGeofence(GeofenceZone("nfz", "Airport", GeofenceType.EXCLUSION_NFZ,
            listOf(-23.6 to -46.7, -23.6 to -46.5, -23.4 to -46.5, -23.4 to -46.7), maxAltMsl = 1000.0))

        hub.ingestAssetTelemetry(drone(-23.50)).getOrThrow()

        // Ingest still succeeds and the asset stays on the map; the breach shows up only as a
        // GEOFENCE_ALERT log entry.
        assertEquals(listOf("GEOFENCE_ALERT"), hub.operatorLogManager.getActionLogs().map { it.actionType })
        assertEquals(1, hub.mapEngine.getAllAssets().size)
    }
}
