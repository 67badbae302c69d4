/*
 * Feeds frames and telemetry into the black-box recorder's in-memory buffer, then checks the
 * retroactive captures it writes as an MP4 plus a JSON manifest, along with buffer trimming by age
 * and by memory and emergency zeroization. In these tests, the first argument of TinyH264.frame
 * marks keyframes. Capture windows are placed relative to the current clock, so fed timestamps are
 * offsets from System.currentTimeMillis().
 */
package app.cyrinix.probe.storage

import app.cyrinix.probe.media.MediaHub
import app.cyrinix.probe.telemetry.DroneTelemetrySnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TacticalBlackBoxRecorderTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * MediaHub is reset before each test so that state held on it is not carried from one test
     * into the next.
     */
    @Before fun freshHub() = MediaHub.reset()

    @Test
    fun panicDumpStartsAtAKeyframeAndHashesTheMp4InItsManifest() {
        val recorder = TacticalBlackBoxRecorder(tmp.newFolder())
        val now = System.currentTimeMillis()
        // This non-keyframe precedes the first keyframe, so the dump starts at the keyframe fed at
        // now − 200 and holds two frames.
        recorder.feedFrame(TinyH264.frame(false, 0), now - 300)
        recorder.feedFrame(TinyH264.frame(true, 100), now - 200)
        recorder.feedFrame(TinyH264.frame(false, 200), now - 100)
        // Telemetry at now − 150 falls inside the captured span, so the event records one
        // telemetry entry.
        recorder.feedTelemetry(DroneTelemetrySnapshot(callsign = "HAWK-2"), now - 150)

        val event = recorder.captureRetroactiveEvent("Red Truck!", "vehicle", customEventId = "EVT-1")

        // The space and the "!" in the label are each replaced with an underscore.
        assertEquals("Red_Truck_", event.label)
        assertEquals(2L to 1, event.frameCount to event.telemetryCount)
        assertEquals(now - 200 to now - 100, event.startTimeEpochMs to event.endTimeEpochMs)
        assertEquals(sha256(event.mp4File), event.sha256Hash)
        assertFragmentsParse(event.mp4File.readBytes(), 2)
        val manifest = event.jsonFile.readText()
        // The manifest is pretty-printed with a space after each colon, unlike the compact signed
        // manifest.
        assertTrue(manifest.contains("\"sha256Hash\": \"${event.sha256Hash}\""))
        assertTrue(manifest.contains("\"callsign\": \"HAWK-2\""))
    }

    @Test
    fun zeroizeWipesFramesAndBlocksCapturesUntilReset() {
        val recorder = TacticalBlackBoxRecorder(tmp.newFolder())
        val frame = TinyH264.frame(true, 0)
        recorder.feedFrame(frame)

        val report = recorder.emergencyZeroize()

        assertEquals(1, report.framesWiped)
        // Zeroization overwrites the frame's own byte arrays in place, so the caller's object ends
        // up all zeros.
        assertTrue(frame.annexBData.all { it == 0.toByte() } && frame.nalus.all { n -> n.all { it == 0.toByte() } })
        // After zeroizing, captures throw and fed frames are dropped until reset() is called.
        assertThrows(IllegalStateException::class.java) { recorder.captureRetroactiveEvent("x", "y") }
        recorder.feedFrame(TinyH264.frame(true, 1))
        assertEquals(0, recorder.getFrameCount())
        recorder.reset()
        recorder.feedFrame(TinyH264.frame(true, 2))
        assertEquals(1, recorder.getFrameCount())
    }

    @Test
    fun bufferDropsOldAndOverBudgetFramesAndDumpReachesBackToThePriorKeyframe() {
        // Each buffered frame costs its Annex B size plus 64 bytes, so the budget fits exactly two
        // frames.
        val frameBytes = TinyH264.frame(false, 0).annexBData.size + 64L
        val bounded = TacticalBlackBoxRecorder(tmp.newFolder(), bufferRetentionMs = 1000, maxMemoryBytes = 2 * frameBytes)
        listOf(0L, 500L, 1200L).forEach { bounded.feedFrame(TinyH264.frame(false, it), it) }
        // When the frame at 1200 arrives, the frame at 0 is more than 1000 ms old and is dropped,
        // leaving 500 to 1200, which is 700 ms.
        assertEquals(700L, bounded.getBufferedDurationMs())
        listOf(1300L, 1400L).forEach { bounded.feedFrame(TinyH264.frame(false, it), it) }
        // Here memory, not age, drives the trimming. Adding 1300 drops 500, and adding 1400 drops
        // 1200, which leaves 1300–1400, a span of 100 ms.
        assertEquals(2 to 100L, bounded.getFrameCount() to bounded.getBufferedDurationMs())

        val recorder = TacticalBlackBoxRecorder(tmp.newFolder())
        val now = System.currentTimeMillis()
        recorder.feedFrame(TinyH264.frame(true, 0), now - 20_000)
        recorder.feedFrame(TinyH264.frame(false, 1), now - 10_000)
        recorder.feedFrame(TinyH264.frame(false, 2), now - 1_000)
        // The 2000 ms window only reaches the frame at now − 1000, but the dump extends back to
        // the keyframe at now − 20 000.
        val event = recorder.captureRetroactiveEvent("contact", "person", windowDurationMs = 2_000)
        // Every frame from the prior keyframe on, not only the keyframe and the window.
        assertEquals(3L, event.frameCount)
        assertFragmentsParse(event.mp4File.readBytes(), 3)
        assertEquals(now - 20_000, event.startTimeEpochMs)
    }

    @Test
    fun twoCapturesWithTheSameLabelInOneSecondKeepBothFiles() {
        val recorder = TacticalBlackBoxRecorder(tmp.newFolder())
        val now = System.currentTimeMillis()
        recorder.feedFrame(TinyH264.frame(true, 0), now - 200)
        val first = recorder.captureRetroactiveEvent("contact", "person", customEventId = "EVT-A")
        recorder.feedFrame(TinyH264.frame(false, 1), now - 100)
        // A second capture in the same second with the same label must not overwrite the first.
        // The buffer is not cleared by a capture, so the second event holds both frames.
        val second = recorder.captureRetroactiveEvent("contact", "person", customEventId = "EVT-B")

        // The first event's file must still hash to the value recorded when it was captured.
        assertEquals(first.sha256Hash, sha256(first.mp4File))
        assertTrue(first.jsonFile.readText().contains("\"eventId\": \"EVT-A\""))
        assertEquals(2L, second.frameCount)
    }
}
