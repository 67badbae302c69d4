package app.cyrinix.probe.security

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Zero-Trust Session Manager (ZTSM).
 *
 * Every session must present a valid, non-revoked [MissionTokenSigner] claims set directly.
 * Tokens, subjects and client IPs can be revoked, which also terminates matching active sessions.
 */
object ZeroTrustSessionManager {

    /** Current active authenticated sessions. Maps Session UUID to State. */
    private val activeSessions = ConcurrentHashMap<String, ActiveSession>()

    /** Global revocation list. Stores revoked Token IDs, Subjects, and IPs. */
    private val revocationList = ConcurrentHashMap<String, RevocationEntry>()

    /** Listeners notified of session and revocation events. */
    private val listeners = CopyOnWriteArrayList<SessionEventListener>()

    /**
     * Every callback has an empty default body, so a listener overrides only what it needs.
     */
    interface SessionEventListener {
        fun onSessionGranted(session: ActiveSession) {}
        fun onSessionTerminated(sessionId: String, reason: String) {}
        fun onEntityRevoked(entry: RevocationEntry) {}
    }

    fun registerListener(listener: SessionEventListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: SessionEventListener) {
        listeners.remove(listener)
    }

    /**
     * Represents an authenticated active telemetry/control connection.
     */
    data class ActiveSession(
        val sessionId: String,
        val tokenId: String,
        val subject: String,
        val clientIp: String,
        val role: MissionTokenSigner.Role,
        val permissions: Set<String>,
        val connectedAtEpochMs: Long = System.currentTimeMillis(),
        @Volatile var lastHeartbeatEpochMs: Long = System.currentTimeMillis()
    ) {
        fun isIdle(timeoutMs: Long): Boolean {
            // The comparison is strict. With a timeout of 60_000 and a last heartbeat at 0, a
            // session is still live at 60_000 and idle at 60_001.
            return System.currentTimeMillis() - lastHeartbeatEpochMs > timeoutMs
        }
    }

    enum class RevocationType {
        TOKEN_ID, SUBJECT, IP_ADDRESS
    }

    data class RevocationEntry(
        val identifier: String,
        val type: RevocationType,
        val reason: String,
        val revokedAtEpochMs: Long = System.currentTimeMillis()
    )

    sealed class AuthResult {
        data class Granted(val session: ActiveSession) : AuthResult()
        data class Denied(val reason: String) : AuthResult()
    }

    /**
     * Authenticates an incoming connection attempt.
     *
     * @param tokenString Signed mission token.
     * @param clientIp IP address of the peer trying to connect.
     * @param requiredPermission Optional explicit permission required to enter this route.
     * @param expectedDroneId Optional explicit drone ID binding.
     */
    @Synchronized
    fun authenticate(
        tokenString: String,
        clientIp: String,
        requiredPermission: String? = null,
        expectedDroneId: String? = null,
    ): AuthResult {
        // 1. Check if the client's IP address has been blocklisted
        val ipRevocation = revocationList["IP:$clientIp"]
        // The IP is checked before the token is validated, so a blocked peer is refused without
        // any signature work.
        if (ipRevocation != null) {
            return AuthResult.Denied("Client IP is blacklisted: ${ipRevocation.reason}")
        }

        // 2. Validate cryptographic signature and time constraints
        val validationResult = MissionTokenSigner.validateToken(
            tokenString,
            expectedDroneId = expectedDroneId,
        )

        return when (validationResult) {
            is MissionTokenSigner.TokenValidationResult.Valid -> {
                val claims = validationResult.claims

                // 3. Check if the token itself has been revoked
                val tokenRevocation = revocationList["TOKEN:${claims.tokenId}"]
                if (tokenRevocation != null) {
                    return AuthResult.Denied("Token has been revoked: ${tokenRevocation.reason}")
                }

                // 4. Check if the subject has been revoked
                val subjectRevocation = revocationList["SUB:${claims.subject}"]
                if (subjectRevocation != null) {
                    return AuthResult.Denied("Subject has been revoked: ${subjectRevocation.reason}")
                }

                // 5. Check required permission
                if (requiredPermission != null && !claims.hasPermission(requiredPermission)) {
                    return AuthResult.Denied("Insufficient permissions: requires '$requiredPermission'")
                }

                // Authentication and authorization succeeded! Register session.
                val sessionId = UUID.randomUUID().toString()
                val session = ActiveSession(
                    sessionId = sessionId,
                    tokenId = claims.tokenId,
                    subject = claims.subject,
                    clientIp = clientIp,
                    role = claims.role,
                    permissions = claims.permissions,
                )
                // Each successful call adds a new session under a fresh UUID, even for a token
                // that already has one. Revoking that token ends all of them.
                activeSessions[sessionId] = session

                // Listeners run after the session is stored, so getActiveSessions already includes
                // it when they are called.
                listeners.forEach { it.onSessionGranted(session) }
                AuthResult.Granted(session)
            }

            is MissionTokenSigner.TokenValidationResult.Expired -> {
                AuthResult.Denied("Mission token expired at ${validationResult.claims.expiresAtEpochSec}")
            }

            is MissionTokenSigner.TokenValidationResult.InvalidSignature -> {
                AuthResult.Denied("Invalid cryptographic token signature")
            }

            is MissionTokenSigner.TokenValidationResult.Malformed -> {
                AuthResult.Denied("Malformed token: ${validationResult.reason}")
            }
        }
    }

    // ----- Revocation Commands -----

    @Synchronized
    fun revokeToken(tokenId: String, reason: String = "Revoked by operator") {
        val entry = RevocationEntry(tokenId, RevocationType.TOKEN_ID, reason)
        // The TOKEN:, SUB: and IP: key prefixes keep the three kinds apart in one map, so revoking
        // a subject never blocks a token ID or IP with the same text. The entry is stored before
        // sessions are terminated, so any authentication that runs its checks after this write is
        // refused.
        revocationList["TOKEN:$tokenId"] = entry
        listeners.forEach { it.onEntityRevoked(entry) }

        // Terminate all sessions using this token ID
        terminateMatchingSessions { it.tokenId == tokenId }
    }

    @Synchronized
    fun revokeSubject(subject: String, reason: String = "Subject revoked by command") {
        val entry = RevocationEntry(subject, RevocationType.SUBJECT, reason)
        revocationList["SUB:$subject"] = entry
        listeners.forEach { it.onEntityRevoked(entry) }

        // Terminate all sessions belonging to this subject
        terminateMatchingSessions { it.subject == subject }
    }

    @Synchronized
    fun revokeIp(ip: String, reason: String = "IP blocked due to unauthorized access") {
        val entry = RevocationEntry(ip, RevocationType.IP_ADDRESS, reason)
        revocationList["IP:$ip"] = entry
        listeners.forEach { it.onEntityRevoked(entry) }

        // Terminate all sessions coming from this IP
        terminateMatchingSessions { it.clientIp == ip }
    }

    /**
     * This is true if any one of the three is revoked. Entries are removed only by clearAll.
     */
    fun isRevoked(tokenId: String, subject: String, ip: String): Boolean {
        return revocationList.containsKey("TOKEN:$tokenId") ||
                revocationList.containsKey("SUB:$subject") ||
                revocationList.containsKey("IP:$ip")
    }

    // ----- Session Management -----

    /** Records a heartbeat from an active session, keeping it alive. */
    fun recordHeartbeat(sessionId: String): Boolean {
        // This returns false once the session has been closed, purged or revoked. A heartbeat
        // never brings a removed session back.
        val session = activeSessions[sessionId] ?: return false
        session.lastHeartbeatEpochMs = System.currentTimeMillis()
        return true
    }

    /** Manually closes a session and cleans up mapping. */
    fun closeSession(sessionId: String, reason: String = "Normal disconnect") {
        // remove returns null for unknown or already-removed IDs, so closing twice notifies
        // listeners only once.
        val session = activeSessions.remove(sessionId)
        if (session != null) {
            listeners.forEach { it.onSessionTerminated(sessionId, reason) }
        }
    }

    /**
     * Scrapes dead/idle telemetry sessions.
     * @param idleTimeoutMs Maximum allowed duration without heartbeat.
     * @return Number of cleaned/purged sessions.
     */
    fun purgeExpiredSessions(idleTimeoutMs: Long = 60_000L): Int {
        var purgedCount = 0
        val it = activeSessions.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (entry.value.isIdle(idleTimeoutMs)) {
                it.remove()
                purgedCount++
                listeners.forEach { l -> l.onSessionTerminated(entry.key, "Session idle timeout") }
            }
        }
        return purgedCount
    }

    private fun terminateMatchingSessions(predicate: (ActiveSession) -> Boolean) {
        // ConcurrentHashMap iterators are weakly consistent. Removing through them never throws,
        // and sessions added while the loop runs may or may not be visited.
        val it = activeSessions.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (predicate(entry.value)) {
                it.remove()
                listeners.forEach { l -> l.onSessionTerminated(entry.key, "Revoked") }
            }
        }
    }

    /**
     * The list is a copy, but its elements are the live session objects, so later heartbeats show
     * through.
     */
    fun getActiveSessions(): List<ActiveSession> = activeSessions.values.toList()

    fun getActiveSessionCount(): Int = activeSessions.size

    fun getRevocationList(): List<RevocationEntry> = revocationList.values.toList()

    /** Clears all active sessions, revocation entries and listeners. */
    fun clearAll() {
        // Listeners are dropped too, so they must register again after this call.
        activeSessions.clear()
        revocationList.clear()
        listeners.clear()
    }
}
