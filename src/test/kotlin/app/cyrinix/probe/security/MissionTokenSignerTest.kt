package app.cyrinix.probe.security

import app.cyrinix.probe.security.MissionTokenSigner.TokenValidationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MissionTokenSignerTest {

    @Test
    fun issuedTokenValidatesWithItsClaims() {
        val token = MissionTokenSigner.generateToken("op-7", droneId = "UAV-9", role = MissionTokenSigner.Role.COMMANDER)

        val result = MissionTokenSigner.validateToken(token, expectedDroneId = "UAV-9")

        assertTrue(result is TokenValidationResult.Valid)
        val claims = (result as TokenValidationResult.Valid).claims
        assertEquals("op-7", claims.subject)
        assertEquals(MissionTokenSigner.Role.COMMANDER, claims.role)
    }
}
