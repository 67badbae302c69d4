/*
 * Checks tenant isolation in two cloud components. The signaling coordinator creates sessions with
 * TURN credentials, lets only the owning tenant answer or end them, and counts active sessions per
 * tenant. The isolation manager returns Result values whose exception type tells an unknown,
 * foreign or suspended tenant apart from a missing resource.
 */
package app.cyrinix.probe.cloud

import app.cyrinix.probe.cloud.MultiTenantCloudIsolationManager.TenantMissionResource
import app.cyrinix.probe.cloud.MultiTenantCloudIsolationManager.TenantOrganization
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudSignalingAndTenantTest {

    @Test
    fun sessionsAreSignaledAndEndedOnlyByTheirOwnTenant() {
        val c = CloudSignalingCoordinator("relay.test")
        val s1 = c.createRemoteSession("s1", "A", "M1", "VIPER", "offer-1")
        val s2 = c.createRemoteSession("s2", "A", "M1", "HAWK", "offer-2")
        c.createRemoteSession("s3", "B", "M9", "OWL", "offer-3")
        // The second ICE server is TURN: its username is "relayuser-" plus the tenant id, it uses
        // TLS over TCP on 5349, and each session gets its own credential.
        val turn = s1.iceServers[1]
        assertEquals("relayuser-A", turn.username)
        assertTrue(turn.urls.contains("turns:relay.test:5349?transport=tcp"))
        assertNotEquals(turn.credential, s2.iceServers[1].credential)

        // A wrong tenant or an unknown session id returns false rather than throwing, and the
        // session keeps no answer.
        assertFalse(c.completeSignalingAnswer("s1", "B", "evil"))
        assertFalse(c.completeSignalingAnswer("nope", "A", "x"))
        assertTrue(c.completeSignalingAnswer("s1", "A", "answer-1"))
        assertEquals("answer-1", s1.sdpAnswer)

        assertEquals(2 to 1, c.getActiveSessionsCount("A") to c.getActiveSessionsCount("B"))
        assertFalse(c.terminateSession("s1", "B"))
        assertTrue(c.terminateSession("s1", "A"))
        assertFalse(s1.isActive)
        // Terminating twice returns false, and the count for A drops only once, from 2 to 1.
        assertFalse(c.terminateSession("s1", "A"))
        assertEquals(1, c.getActiveSessionsCount("A"))
        // A new SRT bridge reports streaming at once.
        assertTrue(c.registerSrtBridge("br1", "A", 9000, "00ff", "live/a").isStreaming)
    }

    @Test
    fun tenantsReachOnlyTheirOwnResources() {
        val m = MultiTenantCloudIsolationManager()
        m.registerTenant(TenantOrganization("A", "Alpha"))
        m.registerTenant(TenantOrganization("S", "Suspended", isSuspended = true))
        val res = TenantMissionResource("r1", "A", "M1", "STREAM", "rtmp://127.0.0.1/live/a")
        assertTrue(m.registerResource(res).getOrThrow())
        // An unregistered tenant gives SecurityException; a suspended one gives
        // IllegalStateException.
        assertTrue(m.registerResource(res.copy(resourceId = "r2", tenantId = "X")).exceptionOrNull() is SecurityException)
        assertTrue(m.registerResource(res.copy(resourceId = "r3", tenantId = "S")).exceptionOrNull() is IllegalStateException)

        assertEquals(res, m.accessResource("A", "r1").getOrThrow())
        assertTrue(m.accessResource("B", "r1").exceptionOrNull() is SecurityException)
        // Another tenant's access gives SecurityException; an unknown id gives
        // IllegalArgumentException.
        assertTrue(m.accessResource("A", "r9").exceptionOrNull() is IllegalArgumentException)
        assertEquals(listOf(res), m.getResourcesForTenant("A"))
        assertTrue(m.getResourcesForTenant("S").isEmpty())
    }

    @Test
    fun aTenantCannotTakeOverAnotherTenantsResourceId() {
        val m = MultiTenantCloudIsolationManager()
        m.registerTenant(TenantOrganization("A", "Alpha"))
        m.registerTenant(TenantOrganization("B", "Bravo"))
        val res = TenantMissionResource("r1", "A", "M1", "STREAM", "rtmp://127.0.0.1/live/a")
        assertTrue(m.registerResource(res).getOrThrow())
        // Another tenant re-registering id r1 is refused with SecurityException, and the original
        // stays reachable. The owning tenant may re-register r1 with a new mission.
        assertTrue(m.registerResource(res.copy(tenantId = "B", streamUrl = "rtmp://127.0.0.1/live/b")).exceptionOrNull() is SecurityException)
        assertEquals(res, m.accessResource("A", "r1").getOrThrow())
        assertTrue(m.registerResource(res.copy(missionId = "M2")).getOrThrow())
    }
}
