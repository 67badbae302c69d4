package app.cyrinix.probe.audio

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Half-duplex push-to-talk (PTT) intercom.
 *
 * Arbitrates floor control by speaker priority: a higher-priority bid takes the floor
 * from the current speaker, and only the current speaker may produce voice frames.
 */
class TacticalMeshPttIntercom {

    /**
     * Takeover needs a strictly greater weight: TEAM_LEADER (5) displaces REGULAR_FIELD_OPERATOR
     * (1) but never another TEAM_LEADER.
     */
    enum class PttPriorityLevel(val weight: Int) {
        REGULAR_FIELD_OPERATOR(1),
        TEAM_LEADER(5),
        COMMANDER_EMERGENCY_OVERRIDE(10)
    }

    data class PttAudioFrame(
        val frameId: Long,
        val speakerCallsign: String,
        val priority: PttPriorityLevel,
        val opusPayloadBytes: ByteArray,
        val durationMs: Int = 20, // default Opus frame duration
        val timestampEpochMs: Long = System.currentTimeMillis()
    )

    private val frameCounter = AtomicLong(0L)
    private val isTransmitting = AtomicBoolean(false)
    private var activeSpeakerCallsign: String? = null
    private var activeSpeakerPriority: PttPriorityLevel = PttPriorityLevel.REGULAR_FIELD_OPERATOR

    /**
     * Tactical Intercom Priority Arbiter: Evaluates floor control bid.
     * @param callsign Caller identifier.
     * @param priority Declared hierarchy priority.
     * @return true if the floor bid is granted, false if another speaker holds the floor
     * at equal or higher priority.
     */
    @Synchronized
    fun acquirePttTransmission(callsign: String, priority: PttPriorityLevel): Boolean {
        // An idle floor is granted to any bid whatever its priority.
        if (!isTransmitting.get()) {
            isTransmitting.set(true)
            activeSpeakerCallsign = callsign
            activeSpeakerPriority = priority
            return true
        }

        // Check priority overrides
        if (priority.weight > activeSpeakerPriority.weight) {
            // Higher-priority bid takes over the floor
            activeSpeakerCallsign = callsign
            activeSpeakerPriority = priority
            return true
        }

        // At equal or lower weight, only the current holder's re-bid returns true, and its stored
        // priority stays as it was.
        return activeSpeakerCallsign == callsign
    }

    /**
     * Releases the PTT floor control.
     */
    @Synchronized
    fun releasePttTransmission(callsign: String) {
        // Only the current holder can release; a speaker displaced by an override has no effect
        // here, and the overrider keeps the floor.
        if (activeSpeakerCallsign == callsign) {
            isTransmitting.set(false)
            activeSpeakerCallsign = null
            activeSpeakerPriority = PttPriorityLevel.REGULAR_FIELD_OPERATOR
        }
    }

    /**
     * Wraps an Opus payload in a numbered audio frame if the caller holds the floor; null otherwise.
     */
    fun transmitVoiceFrame(callsign: String, rawOpus: ByteArray): PttAudioFrame? {
        if (isTransmitting.get() && activeSpeakerCallsign == callsign) {
            // Frame IDs start at 1 and are shared across all speakers; refused calls consume no
            // ID. Priority comes from floor state, not from the caller.
            return PttAudioFrame(
                frameId = frameCounter.incrementAndGet(),
                speakerCallsign = callsign,
                priority = activeSpeakerPriority,
                opusPayloadBytes = rawOpus
            )
        }
        return null
    }

    fun isChannelBusy(): Boolean = isTransmitting.get()
    fun getCurrentSpeaker(): String? = activeSpeakerCallsign
}
