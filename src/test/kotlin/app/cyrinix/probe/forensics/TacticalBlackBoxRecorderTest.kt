/*
 * Checks the black-box recorder's retroactive window, the incident bookmark built over the frames
 * left in it, and emergency zeroisation. After zeroisation the recorder refuses frames and
 * bookmarks for good.
 */
package app.cyrinix.probe.forensics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TacticalBlackBoxRecorderTest {

    @Test
    fun retroWindowSlidesBookmarksItsFramesAndZeroizeEndsRecording() {
        val blackBox = TacticalBlackBoxRecorder(maxRetroBufferDurationMs = 1000)
        assertTrue(blackBox.recordFrame(ByteArray(32), 0, isKeyFrame = true))
        blackBox.recordFrame(ByteArray(32), 500)
        // A frame at 1200 ms lies more than 1000 ms after the frame at 0 ms, so the 0 ms frame
        // slides out and only the 500 and 1200 ms frames stay.
        blackBox.recordFrame(ByteArray(32), 1200)
        assertEquals(2, blackBox.getActiveFrameCount())

        // The bookmark spans the frames still buffered, from 500 to 1200 ms, not the nowMs of 1300
        // passed in.
        val bookmark = blackBox.createIncidentBookmark("bm-1", "contact", nowMs = 1300)!!
        assertEquals(Triple(2, 500L, 1200L), Triple(bookmark.capturedFramesCount, bookmark.startEpochMs, bookmark.endEpochMs))

        blackBox.executeEmergencyZeroize()
        assertTrue(blackBox.isSanitizedAndZeroized())
        assertEquals(0, blackBox.getActiveFrameCount())
        // Once zeroised, recordFrame returns false and createIncidentBookmark returns null.
        assertFalse(blackBox.recordFrame(ByteArray(32), 1400))
        assertNull(blackBox.createIncidentBookmark("bm-2", "contact"))
    }
}
