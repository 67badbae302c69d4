package app.cyrinix.probe.wearable

import app.cyrinix.probe.wearable.SmartGlassesVoiceEngine.GlassesDisplayState
import app.cyrinix.probe.wearable.SmartGlassesVoiceEngine.TacticalVoiceCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SmartGlassesVoiceEngineTest {

    @Test
    fun spokenCommandsAreMatchedAboveConfidenceAndRecorded() {
        val g = SmartGlassesVoiceEngine()
        val ok = g.processSpokenText("  Cyrinix zoom in now ")
        assertEquals(TacticalVoiceCommand.ZOOM_IN, ok.matchedCommand)
        assertEquals("[HUD_VOICE_ACK] CAMERA_ZOOM_IN EXECUTED", ok.feedbackCue)
        assertTrue(g.processSpokenText("cyrinix emergency silence", 0.75f).isExecuted)

        val low = g.processSpokenText("cyrinix designate target", 0.74f)
        assertNull(low.matchedCommand)
        assertFalse(low.isExecuted)
        assertFalse(g.processSpokenText("zoom in").isExecuted)
        assertEquals(4, g.commandHistory.size)

        assertFalse(g.isGlassesConnected())
        g.setGlassesDisplayState(GlassesDisplayState.CONNECTED_EXTENDED_HUD)
        assertTrue(g.isGlassesConnected())
        g.setGlassesDisplayState(GlassesDisplayState.LOW_POWER_STANDBY)
        assertFalse(g.isGlassesConnected())
    }
}
