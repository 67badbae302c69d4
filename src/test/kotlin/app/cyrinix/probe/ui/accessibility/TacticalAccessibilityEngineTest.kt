/*
 * Covers three parts of the accessibility engine: colour remapping for each vision profile, a
 * throttled announcement queue in which critical items can jump the wait, and a focus ring that
 * wraps at both ends. Each part is used on its own, with times passed in explicitly.
 */
package app.cyrinix.probe.ui.accessibility

import app.cyrinix.probe.ui.accessibility.TacticalAccessibilityEngine.ColorVisionDeficiency
import app.cyrinix.probe.ui.accessibility.TacticalAccessibilityEngine.TacticalAudioAnnouncementQueue.Priority
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TacticalAccessibilityEngineTest {

    private fun adapt(c: Long, d: ColorVisionDeficiency) = TacticalAccessibilityEngine.adaptTacticalColor(c, d)

    @Test
    fun colorsAreRemappedForEachVisionProfileKeepingAlpha() {
        // NORMAL returns the colour unchanged.
        assertEquals(0xFFFF0055, adapt(0xFFFF0055, ColorVisionDeficiency.NORMAL))
        assertEquals(0xFF9FB200, adapt(0xFFFF0000, ColorVisionDeficiency.DEUTERANOPIA))
        assertEquals(0xFF908E00, adapt(0xFFFF0000, ColorVisionDeficiency.PROTANOPIA))
        assertEquals(0xFF009085, adapt(0xFF0000FF, ColorVisionDeficiency.TRITANOPIA))
        // In high-contrast monochrome, red maps to black and green to white, and the 0x80 alpha is
        // kept.
        assertEquals(0xFF000000, adapt(0xFFFF0000, ColorVisionDeficiency.MONOCHROME_HIGH_CONTRAST))
        assertEquals(0x80FFFFFF, adapt(0x8000FF00, ColorVisionDeficiency.MONOCHROME_HIGH_CONTRAST))
    }

    @Test
    fun announcementsAreThrottledExceptCriticalAtTheHead() {
        // The queue spaces announcements at least 1000 ms apart and prefixes each one with
        // "[TACTICAL_CUE] ".
        val q = TacticalAccessibilityEngine.TacticalAudioAnnouncementQueue(1000)
        q.enqueue("link lost")
        q.enqueue("battery low", Priority.LOW)
        assertEquals("[TACTICAL_CUE] link lost", q.pollNextAnnouncement(5000))
        // At 5999, 999 ms after the last announcement, nothing is released; at 6000 the next one
        // is.
        assertNull(q.pollNextAnnouncement(5999))
        assertEquals("[TACTICAL_CUE] battery low", q.pollNextAnnouncement(6000))
        q.enqueue("INCOMING", Priority.CRITICAL)
        // A critical item at the head is released 1 ms after the last announcement, bypassing the
        // spacing.
        assertEquals("[TACTICAL_CUE] INCOMING", q.pollNextAnnouncement(6001))
        // The queue is empty, so polling gives null no matter how much time has passed.
        assertNull(q.pollNextAnnouncement(9000))
        assertEquals(0, q.getPendingCount())
    }

    @Test
    fun focusCyclesThroughRegisteredNodesBothWays() {
        val f = TacticalAccessibilityEngine.TacticalFocusCoordinator()
        // Moving focus with no registered nodes returns null.
        assertNull(f.moveNext())
        f.registerNodes("video", "map", "alerts")
        assertEquals("video", f.getCurrentlyFocusedNode())
        // Registering nodes focuses the first one, and moving back from the first wraps around to
        // the last.
        assertEquals("alerts", f.movePrevious())
        assertEquals("video", f.moveNext())
        assertEquals("map", f.moveNext())
        // An unknown node is refused, and focus stays where it was.
        assertFalse(f.setFocus("radio"))
        assertEquals("map", f.getCurrentlyFocusedNode())
        assertTrue(f.setFocus("alerts"))
        // Moving forward from the last node wraps around to the first.
        assertEquals("video", f.moveNext())
    }
}
