/*
 * Exercises the session manager singleton end to end with real signed tokens. authenticate returns
 * Granted with a session or Denied with a reason string. Revoking a token, IP or subject is
 * checked on later authentications. A token revocation also ends live sessions and notifies
 * registered listeners. Because the state is global, every test starts and ends with clearAll.
 */
package app.cyrinix.probe.security

import app.cyrinix.probe.security.ZeroTrustSessionManager.AuthResult
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ZeroTrustSessionManagerTest {

    /**
     * Runs before and after each test so sessions, revocations and listeners from one test never
     * leak into another.
     */
    @Before @After fun clear() = ZeroTrustSessionManager.clearAll()

    /**
     * The cast throws ClassCastException when access is granted, so calling this helper also
     * asserts a denial.
     */
    private fun denial(token: String, ip: String, permission: String? = null) =
        (ZeroTrustSessionManager.authenticate(token, ip, permission) as AuthResult.Denied).reason

    @Test
    fun signedTokenIsAdmittedAndRevokingItEndsTheSession() {
        val ended = CopyOnWriteArrayList<String>()
        ZeroTrustSessionManager.registerListener(object : ZeroTrustSessionManager.SessionEventListener {
            override fun onSessionTerminated(sessionId: String, reason: String) { ended += reason }
        })
        val token = MissionTokenSigner.generateToken("op-1", role = MissionTokenSigner.Role.OPERATOR)

        // An OPERATOR token carries gimbal_control, so the session is granted.
        val session = (ZeroTrustSessionManager.authenticate(token, "10.0.0.5", "gimbal_control") as AuthResult.Granted).session
        assertTrue(ZeroTrustSessionManager.recordHeartbeat(session.sessionId))
        // Revoking by token id ends the live session at once. The listener receives the reason
        // "Revoked".
        ZeroTrustSessionManager.revokeToken(session.tokenId)

        assertEquals(0, ZeroTrustSessionManager.getActiveSessionCount())
        assertEquals(listOf("Revoked"), ended)
        // The heartbeat for the ended session returns false.
        assertFalse(ZeroTrustSessionManager.recordHeartbeat(session.sessionId))
        assertTrue(denial(token, "10.0.0.5").startsWith("Token has been revoked"))
    }

    @Test
    fun blockedIpsRevokedSubjectsMissingPermissionsAndBadTokensAreDenied() {
        val token = MissionTokenSigner.generateToken("op-2")
        // The default-role token is authenticated, but c2_command is not in its permissions.
        assertTrue(denial(token, "10.0.0.6", "c2_command").startsWith("Insufficient permissions"))
        val foreign = MissionTokenSigner.generateToken("op-2", keyAlias = "foreign_key")
        assertTrue(denial(foreign, "10.0.0.6").startsWith("Invalid cryptographic"))
        ZeroTrustSessionManager.revokeIp("10.0.0.9")
        assertTrue(denial(token, "10.0.0.9").startsWith("Client IP is blacklisted"))
        ZeroTrustSessionManager.revokeSubject("op-2")
        assertTrue(denial(token, "10.0.0.6").startsWith("Subject has been revoked"))
        // Denied attempts never open sessions, so none remain.
        assertEquals(0, ZeroTrustSessionManager.getActiveSessionCount())
    }
}
