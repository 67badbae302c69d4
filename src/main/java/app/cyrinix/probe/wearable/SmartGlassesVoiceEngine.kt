/*
 * Matches recognized speech text against a fixed set of command phrases and lets a match run only
 * at a confidence of 0.75 or more. Every outcome, accepted or rejected, is appended to a shared
 * history list. The display state is set separately and is read only by the connection check, so
 * it has no effect on matching.
 */
package app.cyrinix.probe.wearable

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Offline tactical speech command system for smart glasses.
 * Matches recognized speech against tactical voice commands.
 */
class SmartGlassesVoiceEngine {

    enum class GlassesDisplayState {
        DISCONNECTED,
        CONNECTED_MIRROR_MODE,
        CONNECTED_EXTENDED_HUD,
        LOW_POWER_STANDBY
    }

    enum class TacticalVoiceCommand(val phrase: String, val actionCode: String) {
        ZOOM_IN("CYRINIX ZOOM IN", "CAMERA_ZOOM_IN"),
        ZOOM_OUT("CYRINIX ZOOM OUT", "CAMERA_ZOOM_OUT"),
        TOGGLE_THERMAL("CYRINIX TOGGLE THERMAL", "SENSOR_SWITCH_THERMAL"),
        DESIGNATE_TARGET("CYRINIX DESIGNATE TARGET", "RAYCAST_MARK_TARGET"),
        EMERGENCY_SILENCE("CYRINIX EMERGENCY SILENCE", "ACTIVATE_EMCON_SILENCE"),
        REPORT_STATUS("CYRINIX REPORT STATUS", "ANNOUNCE_SYSTEM_STATUS")
    }

    data class VoiceCommandResult(
        val matchedCommand: TacticalVoiceCommand?,
        val confidenceScore: Float,
        val isExecuted: Boolean,
        val feedbackCue: String
    )

    var displayState = GlassesDisplayState.DISCONNECTED
        private set

    /**
     * Keeps results in call order; the copy-on-write list lets readers iterate while new results
     * are appended.
     */
    val commandHistory = CopyOnWriteArrayList<VoiceCommandResult>()

    /**
     * Sets the wearable display state.
     */
    fun setGlassesDisplayState(state: GlassesDisplayState) {
        displayState = state
    }

    /**
     * Matches recognized speech text against tactical commands and records the result.
     */
    fun processSpokenText(spokenText: String, confidence: Float = 0.9f): VoiceCommandResult {
        // Normalizes the text so that input such as " cyrinix zoom in " matches the uppercase
        // phrases.
        val cleanText = spokenText.trim().uppercase()
        
        // Match against tactical actions
        val matched = TacticalVoiceCommand.values().find { cleanText.contains(it.phrase) }

        // The phrase may appear anywhere in the text, and the first enum constant whose phrase is
        // contained wins. A match at confidence 0.74 is still reported with a null matchedCommand,
        // the same as no match at all.
        val result = if (matched != null && confidence >= 0.75f) {
            VoiceCommandResult(
                matchedCommand = matched,
                confidenceScore = confidence,
                isExecuted = true,
                feedbackCue = "[HUD_VOICE_ACK] ${matched.actionCode} EXECUTED"
            )
        } else {
            VoiceCommandResult(
                matchedCommand = null,
                confidenceScore = confidence,
                isExecuted = false,
                feedbackCue = "[HUD_VOICE_REJECT] COMMAND NOT RECOGNIZED"
            )
        }

        commandHistory.add(result)
        return result
    }

    /**
     * Checks whether the glasses are connected in a display mode.
     */
    fun isGlassesConnected(): Boolean {
        // Disconnected and low-power standby both count as not connected.
        return displayState == GlassesDisplayState.CONNECTED_MIRROR_MODE ||
               displayState == GlassesDisplayState.CONNECTED_EXTENDED_HUD
    }
}
