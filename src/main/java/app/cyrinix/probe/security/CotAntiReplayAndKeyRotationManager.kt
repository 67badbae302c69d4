package app.cyrinix.probe.security

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * CotAntiReplayAndKeyRotationManager - Provides localized stateful validations
 * for CoT (Cursor on Target) messages to defend against replay attacks.
 * Implements strict temporal and sequential verification,
 * paired with on-demand mission key rotation.
 */
class CotAntiReplayAndKeyRotationManager(
    private val maxAllowedClockDriftMs: Long = 5000L // 5 seconds clock drift permitted
) {
    // Maps node identifiers to their highest-seen sequence number
    private val lastSeqByNode = ConcurrentHashMap<String, Long>()
    // Seen unique message identifiers (UIDs) with their timestamps, kept while they can pass the
    // clock drift check
    private val processedUidWindow = ConcurrentHashMap<String, Long>()

    // Mission key parameters
    data class MissionKey(
        val keyId: String,
        val keySecret: String,
        val createdAtEpochMs: Long,
        val expiresAtEpochMs: Long,
        var isRevoked: Boolean = false
    )

    private val activeMissionKey = AtomicReference<MissionKey>()

    /**
     * Rotating here means getActiveKey never returns null once constructed; on this first call
     * there is no old key, so the safe call skips revocation.
     */
    init {
        rotateMissionKey()
    }

    /**
     * Validates CoT anti-replay constraints (sequence number and timestamps).
     */
    @Synchronized
    fun validateCotAntiReplay(
        header: CotEventHeader,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Result<Boolean> {
        // 1. Clock Drift validation
        val drift = Math.abs(nowEpochMs - header.timestampEpochMs)
        // The drift is absolute, so both stale and future-dated messages fail. With the 5000 ms
        // default and now 10000, timestamp 4000 gives 6000 and fails; exactly 5000 passes.
        if (drift > maxAllowedClockDriftMs) {
            return Result.failure(SecurityException("Mensagem CoT fora da janela temporal aceitável (Drift: ${drift}ms > ${maxAllowedClockDriftMs}ms)."))
        }

        // 2. Replay detection via unique ID check
        if (processedUidWindow.containsKey(header.uid)) {
            return Result.failure(SecurityException("Mensagem CoT duplicada detectada (UID: ${header.uid}). Ataque de replay suspeito."))
        }

        // 3. Sequence numbering monotonically-increasing verification
        val lastSeq = lastSeqByNode[header.senderNodeId] ?: 0L
        // A stored value of 0 counts as no history, so any number passes. Otherwise it must rise
        // strictly: after 7, both 7 and 6 fail and 8 passes.
        if (header.sequenceNumber <= lastSeq && lastSeq != 0L) {
            return Result.failure(SecurityException("Número de sequência CoT anômalo (${header.sequenceNumber} <= $lastSeq)."))
        }

        // Update engine state
        lastSeqByNode[header.senderNodeId] = header.sequenceNumber
        // State changes only after all three checks pass, so a rejected message neither uses up
        // its UID nor advances the sender's sequence.
        processedUidWindow[header.uid] = header.timestampEpochMs
        // A UID whose timestamp is past the drift window would fail the drift check anyway.
        processedUidWindow.values.removeIf { it < nowEpochMs - maxAllowedClockDriftMs }
        return Result.success(true)
    }

    /**
     * Revokes the current mission key and installs a freshly generated one.
     */
    fun rotateMissionKey(lifetimeMs: Long = 3600000L): MissionKey {
        val now = System.currentTimeMillis()
        val oldKey = activeMissionKey.get()
        // This flag is set on the shared instance, so holders of an earlier getActiveKey result
        // see it become revoked.
        oldKey?.isRevoked = true

        val keyId = "key-${UUID.randomUUID()}"
        // 64-char hex secret built from two random UUIDs
        val keySecret = "${UUID.randomUUID().toString().replace("-", "")}${UUID.randomUUID().toString().replace("-", "")}"
        
        val newKey = MissionKey(
            keyId = keyId,
            keySecret = keySecret,
            createdAtEpochMs = now,
            expiresAtEpochMs = now + lifetimeMs,
            isRevoked = false
        )
        activeMissionKey.set(newKey)
        return newKey
    }

    /**
     * Data class representing a lightweight CoT header extract used for verification.
     */
    data class CotEventHeader(
        val uid: String,
        val type: String,
        val sequenceNumber: Long,
        val timestampEpochMs: Long,
        val senderNodeId: String
    )

    /**
     * Returns the active mission key.
     */
    fun getActiveKey(): MissionKey = activeMissionKey.get()
}
