/*
 * Keeps an in-memory registry of WebRTC signaling sessions and SRT bridge entries, each held in a
 * concurrent map keyed by its id. createRemoteSession builds ICE server settings, made of STUN
 * entries plus a TURN entry with a newly generated credential, and stores them with the offer.
 * completeSignalingAnswer later attaches the answer, and terminateSession deactivates and removes
 * the entry. Both act only when the caller's tenant id matches the stored one. Per-tenant active
 * counts are read from the same map.
 */
package app.cyrinix.probe.cloud

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class CloudSignalingCoordinator(
    val cloudRelayHost: String = "relay.cloud.example",
    val signalingPort: Int = 443
) {
    
    private val sessions = ConcurrentHashMap<String, RemoteSessionDescriptor>()
    private val srtBridges = ConcurrentHashMap<String, SrtBridgePipeline>()
    /**
     * Only createRemoteSession increments this counter.
     */
    private val signalingMessageCount = AtomicLong(0)
    private val secureRandom = SecureRandom()

    private fun randomTokenHex(byteCount: Int = 32): String {
        val bytes = ByteArray(byteCount)
        secureRandom.nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, so the default 32 bytes give a 64-character
        // string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    data class IceServerConfig(
        val urls: List<String>,
        val username: String? = null,
        val credential: String? = null
    )

    data class RemoteSessionDescriptor(
        val sessionId: String,
        val tenantId: String,
        val missionId: String,
        val publisherCallsign: String,
        val sdpOffer: String,
        var sdpAnswer: String? = null,
        val iceServers: List<IceServerConfig>,
        val createdEpochMs: Long = System.currentTimeMillis(),
        var isActive: Boolean = true
    )

    data class SrtBridgePipeline(
        val bridgeId: String,
        val tenantId: String,
        val srtListenPort: Int,
        val srtPassphraseHex: String,
        val targetWebRtcStreamKey: String,
        var isStreaming: Boolean = false
    )

    fun generateIceServers(tenantId: String): List<IceServerConfig> {
        /**
         * The millisecond prefix plus 64 random hex characters make a fresh credential on every
         * call, so each session gets its own.
         */
        val ephemeralToken = "turn-tok-${System.currentTimeMillis()}-${randomTokenHex()}"
        return listOf(
            IceServerConfig(
                urls = listOf("stun:stun.l.google.com:19302", "stun:$cloudRelayHost:3478")
            ),
            IceServerConfig(
                urls = listOf("turns:$cloudRelayHost:5349?transport=tcp", "turn:$cloudRelayHost:3478?transport=udp"),
                username = "relayuser-$tenantId",
                credential = ephemeralToken
            )
        )
    }

    fun createRemoteSession(
        sessionId: String,
        tenantId: String,
        missionId: String,
        publisherCallsign: String,
        sdpOffer: String
    ): RemoteSessionDescriptor {
        signalingMessageCount.incrementAndGet()
        val servers = generateIceServers(tenantId)
        val descriptor = RemoteSessionDescriptor(
            sessionId = sessionId,
            tenantId = tenantId,
            missionId = missionId,
            publisherCallsign = publisherCallsign,
            sdpOffer = sdpOffer,
            iceServers = servers
        )
        // A repeated sessionId replaces the earlier descriptor.
        sessions[sessionId] = descriptor
        return descriptor
    }

    fun completeSignalingAnswer(sessionId: String, tenantId: String, sdpAnswer: String): Boolean {
        // An unknown id and a tenant mismatch both return false, so callers cannot tell the two
        // apart.
        val session = sessions[sessionId] ?: return false
        if (session.tenantId != tenantId) return false
        // The stored descriptor is mutated in place, and a second answer overwrites the first.
        session.sdpAnswer = sdpAnswer
        return true
    }

    fun registerSrtBridge(
        bridgeId: String,
        tenantId: String,
        srtListenPort: Int,
        passphraseHex: String,
        streamKey: String
    ): SrtBridgePipeline {
        // Bridges start with isStreaming set to true, and a repeated bridgeId replaces the earlier
        // entry.
        val bridge = SrtBridgePipeline(
            bridgeId = bridgeId,
            tenantId = tenantId,
            srtListenPort = srtListenPort,
            srtPassphraseHex = passphraseHex,
            targetWebRtcStreamKey = streamKey,
            isStreaming = true
        )
        srtBridges[bridgeId] = bridge
        return bridge
    }

    fun terminateSession(sessionId: String, tenantId: String): Boolean {
        val session = sessions[sessionId] ?: return false
        if (session.tenantId != tenantId) return false
        // The flag is cleared before removal so that code still holding this descriptor sees it as
        // inactive.
        session.isActive = false
        sessions.remove(sessionId)
        return true
    }

    fun getActiveSessionsCount(tenantId: String): Int {
        // Iteration over ConcurrentHashMap values is weakly consistent, so sessions added or
        // removed during the count may or may not be included.
        return sessions.values.count { it.tenantId == tenantId && it.isActive }
    }
}
