/*
 * Round-trips mission tokens through the signer. A token is three dot-separated Base64URL segments
 * (header, claims, signature). Validation returns a sealed result, with variants for valid claims,
 * expiry, a bad signature and malformed input. The helpers base64UrlEncode and base64UrlDecode let
 * the test rebuild a token with edited claims.
 */
package app.cyrinix.probe.security

import app.cyrinix.probe.security.MissionTokenSigner.TokenValidationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MissionTokenSignerTest {

    @Test
    fun issuedTokenValidatesWithItsClaims() {
        val token = MissionTokenSigner.generateToken("op-7", droneId = "UAV-9", role = MissionTokenSigner.Role.COMMANDER)

        // The drone id in the token must equal expectedDroneId for the result to be Valid.
        val result = MissionTokenSigner.validateToken(token, expectedDroneId = "UAV-9")

        assertTrue(result is TokenValidationResult.Valid)
        val claims = (result as TokenValidationResult.Valid).claims
        assertEquals("op-7", claims.subject)
        assertEquals(MissionTokenSigner.Role.COMMANDER, claims.role)
    }

    @Test
    fun expiredTamperedForeignAndMisscopedTokensAreRefused() {
        // A time-to-live of 0 seconds is already expired when validated.
        val expired = MissionTokenSigner.generateToken("op-7", ttlSeconds = 0)
        assertTrue(MissionTokenSigner.validateToken(expired) is TokenValidationResult.Expired)

        val token = MissionTokenSigner.generateToken("op-7", droneId = "UAV-9")
        val (header, payload, signature) = token.split(".")
        // The default role is serialized as VIEWER. Swapping it changes the claims while the
        // original signature is kept.
        val claims = String(MissionTokenSigner.base64UrlDecode(payload)).replace("VIEWER", "COMMANDER")
        val forged = "$header.${MissionTokenSigner.base64UrlEncode(claims.toByteArray())}.$signature"
        // The edited claims no longer match the signature, so the result is InvalidSignature
        // rather than Expired or Malformed.
        assertEquals(TokenValidationResult.InvalidSignature, MissionTokenSigner.validateToken(forged))
        val foreign = MissionTokenSigner.generateToken("op-7", keyAlias = "foreign_key")
        // A token signed under a different key alias is refused the same way as a tampered one.
        assertEquals(TokenValidationResult.InvalidSignature, MissionTokenSigner.validateToken(foreign))
        // A drone-scope mismatch reports Malformed, not a separate variant.
        assertTrue(MissionTokenSigner.validateToken(token, expectedDroneId = "UAV-1") is TokenValidationResult.Malformed)
        // A token with no signature segment is Malformed.
        assertTrue(MissionTokenSigner.validateToken("$header.$payload") is TokenValidationResult.Malformed)
    }
}
