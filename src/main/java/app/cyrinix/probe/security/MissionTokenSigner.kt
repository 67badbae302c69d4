package app.cyrinix.probe.security

import java.nio.charset.StandardCharsets
import java.security.PublicKey
import java.util.Base64
import java.util.UUID

/**
 * Mission Token Signer: Short-Lived Access Token System
 *
 * Issues signed access tokens with the structure:
 * <Base64Url(Header)>.<Base64Url(Claims)>.<Base64Url(Signature)>
 *
 * - Tokens carry an expiration time
 * - Claims include role-based fields (Role hierarchy, Permissions, DroneId scope)
 * - Signing and verification are delegated to AndroidKeyStoreManager
 */
object MissionTokenSigner {

    /**
     * validateToken never decodes or checks this header; its encoded text only takes part in the
     * signed bytes.
     */
    const val HEADER_ES256 = "{\"alg\":\"ES256\",\"typ\":\"VRG-MT\"}"

    /**
     * Security Roles having progressive authority levels.
     */
    enum class Role(val level: Int, val defaultPermissions: Set<String>) {
        VIEWER(1, setOf("stream_view")),
        ANALYST(2, setOf("stream_view", "telemetry_read", "overlay_view")),
        OPERATOR(3, setOf("stream_view", "telemetry_read", "overlay_view", "gimbal_control", "ptz_control")),
        COMMANDER(4, setOf("stream_view", "telemetry_read", "overlay_view", "gimbal_control", "ptz_control", "c2_command", "revoke_session"));

        companion object {
            /**
             * Matching ignores case, so "commander" gives COMMANDER; any unknown name maps to
             * VIEWER, the lowest level.
             */
            fun fromString(value: String): Role = entries.find { it.name.equals(value, ignoreCase = true) } ?: VIEWER
        }
    }

    /**
     * Core Claims inside a Mission Token.
     */
    data class MissionClaims(
        val tokenId: String,           // Unique token identifier (UUID)
        val subject: String,           // Subject identifier
        val droneId: String,           // Target Drone scope (e.g., "CYRINIX-UAV-01" or wildcard "*")
        val role: Role,                // Clearance tier
        val permissions: Set<String>,  // Specific capabilities unlocked
        val issuedAtEpochSec: Long,    // Issue time (epoch seconds)
        val expiresAtEpochSec: Long,   // Token expiry timestamp
        val nonce: String              // Random nonce
    ) {
        /**
         * Expiry is inclusive at whole-second precision, so a token whose exp equals the current
         * second is already expired.
         */
        fun isExpired(): Boolean = (System.currentTimeMillis() / 1000L) >= expiresAtEpochSec

        /**
         * COMMANDER passes every check, even for names absent from its permission set.
         */
        fun hasPermission(permission: String): Boolean = permissions.contains(permission) || role == Role.COMMANDER

        fun toJson(): String {
            val permsArray = permissions.joinToString(prefix = "[", postfix = "]", separator = ",") { "\"$it\"" }
            return """{"jti":"$tokenId","sub":"${escape(subject)}","droneId":"${escape(droneId)}","role":"${role.name}","perms":$permsArray,"iat":$issuedAtEpochSec,"exp":$expiresAtEpochSec,"nonce":"$nonce"}"""
        }

        companion object {
            private fun escape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

            fun fromJson(json: String): MissionClaims? {
                return try {
                    val tokenId = extractString(json, "jti") ?: return null
                    val subject = extractString(json, "sub") ?: return null
                    // An absent droneId parses as the wildcard "*", which passes any
                    // expectedDroneId check.
                    val droneId = extractString(json, "droneId") ?: "*"
                    val roleStr = extractString(json, "role") ?: "VIEWER"
                    val role = Role.fromString(roleStr)
                    val iat = extractLong(json, "iat") ?: (System.currentTimeMillis() / 1000L)
                    // A missing exp gives one hour after iat, e.g. iat 1000 gives exp 4600.
                    val exp = extractLong(json, "exp") ?: (iat + 3600L)
                    val nonce = extractString(json, "nonce") ?: UUID.randomUUID().toString()

                    // Parse permissions array; fall back to role defaults when empty
                    val permsList = extractStringArray(json, "perms")
                    // An explicit empty array is treated like a missing one, so a token issued
                    // with customPermissions = emptySet() parses back with the role defaults.
                    val perms = if (permsList.isNotEmpty()) permsList.toSet() else role.defaultPermissions

                    MissionClaims(tokenId, subject, droneId, role, perms, iat, exp, nonce)
                } catch (e: Exception) {
                    null
                }
            }

            private fun extractString(json: String, key: String): String? {
                // Takes the first occurrence of the key anywhere in the text, and the captured
                // value stops at the next double quote.
                val pattern = Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"")
                return pattern.find(json)?.groupValues?.get(1)
            }

            private fun extractLong(json: String, key: String): Long? {
                // Only unsigned digit runs match, so a negative or fractional value is treated as
                // missing and the default applies.
                val pattern = Regex("\"$key\"\\s*:\\s*([0-9]+)")
                return pattern.find(json)?.groupValues?.get(1)?.toLongOrNull()
            }

            private fun extractStringArray(json: String, key: String): List<String> {
                val pattern = Regex("\"$key\"\\s*:\\s*\\[([^\\]]*)\\]")
                val rawArray = pattern.find(json)?.groupValues?.get(1) ?: return emptyList()
                // Entries are split on commas with whitespace and quotes stripped; blank entries
                // are dropped.
                return rawArray.split(",")
                    .map { it.trim().trim('"') }
                    .filter { it.isNotEmpty() }
            }
        }
    }

    /**
     * Validation Result has a detailed outcome state.
     */
    sealed class TokenValidationResult {
        data class Valid(val claims: MissionClaims) : TokenValidationResult()
        data class Expired(val claims: MissionClaims) : TokenValidationResult()
        object InvalidSignature : TokenValidationResult()
        data class Malformed(val reason: String) : TokenValidationResult()
    }

    /**
     * Generates and signs a new Mission Token.
     *
     * @param subject Subject identifier
     * @param droneId Target scope (e.g., "CYRINIX-UAV-01", or "*" for multi-drone)
     * @param role Operator Role
     * @param customPermissions Optional set of capabilities. Defaults to role defaults.
     * @param ttlSeconds Token active duration (default: 1 hour)
     * @param keyAlias Alias of the signing key in Android Keystore
     */
    fun generateToken(
        subject: String,
        droneId: String = "CYRINIX-UAV-01",
        role: Role = Role.VIEWER,
        customPermissions: Set<String>? = null,
        ttlSeconds: Long = 3600L,
        keyAlias: String = "cyrinix_master_ec_key"
    ): String {
        val nowSec = System.currentTimeMillis() / 1000L
        val perms = customPermissions ?: role.defaultPermissions

        val claims = MissionClaims(
            tokenId = UUID.randomUUID().toString(),
            subject = subject,
            droneId = droneId,
            role = role,
            permissions = perms,
            issuedAtEpochSec = nowSec,
            expiresAtEpochSec = nowSec + ttlSeconds,
            nonce = UUID.randomUUID().toString().substring(0, 8)
        )

        // 1. Construct Base64Url-encoded Header
        val b64Header = base64UrlEncode(HEADER_ES256.toByteArray(StandardCharsets.UTF_8))

        // 2. Construct Base64Url-encoded Payload
        val b64Payload = base64UrlEncode(claims.toJson().toByteArray(StandardCharsets.UTF_8))

        // 3. Construct Unsigned Payload signing string
        val unsignedToken = "$b64Header.$b64Payload"

        // 4. Sign with the Android Keystore private key
        val signatureBytes = AndroidKeyStoreManager.signData(
            dataToSign = unsignedToken.toByteArray(StandardCharsets.UTF_8),
            keyAlias = keyAlias
        )

        // 5. Construct Base64Url-encoded Signature
        val b64Signature = base64UrlEncode(signatureBytes)

        // Final structure
        return "$b64Header.$b64Payload.$b64Signature"
    }

    /**
     * Validates and parses a raw token string.
     *
     * @param tokenString Raw token text
     * @param trustedPublicKey Public key matching the signature.
     *                        If null, falls back to the master key pair's public key from Keystore.
     * @param expectedDroneId If specified, the token's drone scope must equal it or be "*".
     */
    fun validateToken(
        tokenString: String,
        trustedPublicKey: PublicKey? = null,
        expectedDroneId: String? = null
    ): TokenValidationResult {
        // A trailing dot still gives three segments, with an empty signature that decodes to zero
        // bytes.
        val parts = tokenString.trim().split(".")
        if (parts.size != 3) {
            return TokenValidationResult.Malformed("Token must have exactly 3 segments separated by dots")
        }

        val (b64Header, b64Payload, b64Signature) = parts

        // Decode parts to binaries
        val payloadBytes = try {
            base64UrlDecode(b64Payload)
        } catch (e: Exception) {
            return TokenValidationResult.Malformed("Invalid Base64Url payload encoding")
        }

        val signatureBytes = try {
            base64UrlDecode(b64Signature)
        } catch (e: Exception) {
            return TokenValidationResult.Malformed("Invalid Base64Url signature encoding")
        }

        // Parse Claims
        val claims = MissionClaims.fromJson(String(payloadBytes, StandardCharsets.UTF_8))
            ?: return TokenValidationResult.Malformed("Malformed claims JSON")

        // Matching drone scope
        if (expectedDroneId != null && claims.droneId != "*" && claims.droneId != expectedDroneId) {
            return TokenValidationResult.Malformed("Drone ID mismatch (expected: $expectedDroneId, got: ${claims.droneId})")
        }

        // Verify Signature
        val unsignedToken = "$b64Header.$b64Payload"
        // Without an explicit key, verification uses the public half of the Keystore master key
        // pair.
        val pubKey = trustedPublicKey ?: AndroidKeyStoreManager.getOrCreateMasterKeyPair().public

        val isSigValid = AndroidKeyStoreManager.verifySignature(
            dataToVerify = unsignedToken.toByteArray(StandardCharsets.UTF_8),
            signatureBytes = signatureBytes,
            publicKey = pubKey
        )

        if (!isSigValid) {
            return TokenValidationResult.InvalidSignature
        }

        // Check Expiration boundary
        if (claims.isExpired()) {
            return TokenValidationResult.Expired(claims)
        }

        return TokenValidationResult.Valid(claims)
    }

    /**
     * Extracts MissionClaims from a token string without verifying signature.
     */
    fun parseClaimsUnverified(tokenString: String): MissionClaims? {
        val parts = tokenString.trim().split(".")
        // No signature, scope or expiry check is done here, so the claims are exactly what the
        // token states.
        if (parts.size != 3) return null
        return try {
            val payloadBytes = base64UrlDecode(parts[1])
            MissionClaims.fromJson(String(payloadBytes, StandardCharsets.UTF_8))
        } catch (e: Exception) {
            null
        }
    }

    // =========================================================================
    // Utility Base64URL helpers (URL-safe alphabet, without padding)
    // =========================================================================

    fun base64UrlEncode(bytes: ByteArray): String {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun base64UrlDecode(str: String): ByteArray {
        // Accepts input with or without padding, and throws IllegalArgumentException on characters
        // outside the URL-safe alphabet; callers catch it.
        return Base64.getUrlDecoder().decode(str)
    }
}
