/*
 * Covers four audio parts: the push-to-talk state driven by button events from any device type,
 * priority-based floor control on the mesh intercom, binaural gains derived from bearing and
 * distance, and the VOX gate together with voice segment lookup. The intercom test shows that
 * floor ownership decides who may send frames and that a preempted speaker does not get the floor
 * back.
 */
package app.cyrinix.probe.audio

import app.cyrinix.probe.audio.HardwarePttTriggerContract.PttDeviceType
import app.cyrinix.probe.audio.TacticalMeshPttIntercom.PttPriorityLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioEnginesTest {

    @Test
    fun pttFollowsTheLastButtonEventAndKeepsHistory() {
        val ptt = HardwarePttTriggerContract()
        ptt.onPhysicalButtonChanged(PttDeviceType.BLE_TACTICAL_BUTTON, true)
        assertTrue(ptt.isPttEngaged)
        // getHistory returns a copy: the list taken before the release still holds one event
        // afterwards.
        val before = ptt.getHistory()
        ptt.onPhysicalButtonChanged(PttDeviceType.WIRED_HEADSET_INLINE_SWITCH, false)
        assertFalse(ptt.isPttEngaged)
        assertEquals(1, before.size)
        assertEquals(listOf(true, false), ptt.getHistory().map { it.isPressed })
    }

    @Test
    fun intercomGivesTheFloorByPriorityAndOnlyTheSpeakerSendsFrames() {
        val ic = TacticalMeshPttIntercom()
        assertTrue(ic.acquirePttTransmission("ALPHA", PttPriorityLevel.REGULAR_FIELD_OPERATOR))
        // Equal priority cannot take a held floor. BRAVO's refused frame uses no frame id, since
        // ALPHA's first frame gets id 1.
        assertFalse(ic.acquirePttTransmission("BRAVO", PttPriorityLevel.REGULAR_FIELD_OPERATOR))
        assertNull(ic.transmitVoiceFrame("BRAVO", byteArrayOf(1)))
        assertEquals(1L, ic.transmitVoiceFrame("ALPHA", byteArrayOf(1))!!.frameId)

        // A higher priority preempts ALPHA. After that ALPHA's frames are refused, and ALPHA's
        // release leaves LEAD holding the floor.
        assertTrue(ic.acquirePttTransmission("LEAD", PttPriorityLevel.TEAM_LEADER))
        assertFalse(ic.acquirePttTransmission("LEAD2", PttPriorityLevel.TEAM_LEADER))
        assertNull(ic.transmitVoiceFrame("ALPHA", byteArrayOf(2)))
        ic.releasePttTransmission("ALPHA")
        val frame = ic.transmitVoiceFrame("LEAD", byteArrayOf(3))!!
        // The frame counter is shared across speakers, so LEAD's first frame is id 2.
        assertEquals(2L to PttPriorityLevel.TEAM_LEADER, frame.frameId to frame.priority)

        assertTrue(ic.acquirePttTransmission("CMD", PttPriorityLevel.COMMANDER_EMERGENCY_OVERRIDE))
        ic.releasePttTransmission("CMD")
        // Once the override is released the channel is idle; neither LEAD nor ALPHA gets the floor
        // back.
        assertFalse(ic.isChannelBusy())
        assertNull(ic.getCurrentSpeaker())
    }

    @Test
    fun spatialGainsFollowBearingAndDistance() {
        val hrtf = TacticalSpatialAudioHrtfEngine()
        // At 4 m, a source 90° to the right gives 0.5 right and 0.1 left with a 655 µs interaural
        // delay; -90° mirrors the gains.
        val right = hrtf.calculateBinauralGains(90.0, 4.0)
        assertEquals(0.1f, right.leftEarGain, 1e-6f)
        assertEquals(0.5f, right.rightEarGain, 1e-6f)
        assertEquals(655L, right.itdMicroseconds)
        val left = hrtf.calculateBinauralGains(-90.0, 4.0)
        assertEquals(0.5f to 0.1f, left.leftEarGain to left.rightEarGain)

        // A frontal source at 0.2 m gives 0.6 in each ear. A rear source at 180° gets a 700 µs
        // delay, and at 500 m the left gain is 0.06.
        val near = hrtf.calculateBinauralGains(0.0, 0.2)
        assertEquals(listOf(0.6f, 0.6f), listOf(near.leftEarGain, near.rightEarGain))
        assertEquals(700L, hrtf.calculateBinauralGains(180.0, 1.0).itdMicroseconds)
        assertEquals(0.06f, hrtf.calculateBinauralGains(0.0, 500.0).leftEarGain, 1e-6f)
    }

    @Test
    fun voxGateIsInclusiveAndSegmentsAreFoundByStart() {
        val vox = VoxAndVoiceAarManager()
        // The default threshold is -35 and inclusive: -35.0 opens the gate, -35.1 does not.
        assertTrue(vox.evaluateAudioFrameForVox(-35.0))
        assertFalse(vox.evaluateAudioFrameForVox(-35.1))
        vox.setVoxThreshold(-20.0)
        assertFalse(vox.evaluateAudioFrameForVox(-25.0))

        // Segments start at 900, 1000, 2000 and 2001 ms and each lasts 500 ms. The query for
        // 1000..2000 returns only s1000 and s2000, so matching is by start time with both ends
        // inclusive, and s900 is excluded although it overlaps.
        listOf(900L, 1000L, 2000L, 2001L).forEach {
            vox.recordVoiceSegment(VoxAndVoiceAarManager.VoiceSegment("s$it", "ALPHA", it, 500, "/aar/s$it.opus", -12.0))
        }
        assertEquals(listOf("s1000", "s2000"), vox.getVoiceSegmentsForInterval(1000, 2000).map { it.segmentId })
        assertEquals(4, vox.getAllVoiceSegments().size)
    }
}
