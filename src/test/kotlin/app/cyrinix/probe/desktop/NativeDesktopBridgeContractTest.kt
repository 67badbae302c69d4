/*
 * Drives one MultiMonitorCanvasCoordinator through the whole panel lifecycle and then through
 * capture start and stop. Panels are attached to displays, attaching NONE or detaching clears
 * them, and getActivePopOutsCount counts only displays that still hold a real panel. Capture
 * devices are registered first and then toggled by id, and the isCapturing flag is read back from
 * getCaptureDevices.
 */
package app.cyrinix.probe.desktop

import app.cyrinix.probe.desktop.NativeDesktopBridgeContract.DesktopDisplayOutput
import app.cyrinix.probe.desktop.NativeDesktopBridgeContract.HardwareCaptureDevice
import app.cyrinix.probe.desktop.NativeDesktopBridgeContract.PanelType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeDesktopBridgeContractTest {

    @Test
    fun panelsPopOutToKnownDisplaysAndCaptureDevicesStartAndStop() {
        val c = NativeDesktopBridgeContract.MultiMonitorCanvasCoordinator()
        c.registerDisplay(DesktopDisplayOutput(1, "Side", 2560, 1440))
        // Display 0 is registered after display 1, yet the check on getDisplays below expects id 0
        // first, so the list comes back ordered by display id.
        c.registerDisplay(DesktopDisplayOutput(0, "Main", 1920, 1080))
        assertTrue(c.attachPanelToDisplay(1, PanelType.MISSION_MAP_3D_COP))
        assertTrue(c.attachPanelToDisplay(0, PanelType.PRIMARY_VIDEO_MATRIX))
        // Display 5 was never registered, so the attach is refused and the pop-out count does not
        // change.
        assertFalse(c.attachPanelToDisplay(5, PanelType.AI_THREAT_BOARD))
        assertEquals(2, c.getActivePopOutsCount())
        assertEquals(listOf(PanelType.PRIMARY_VIDEO_MATRIX, PanelType.MISSION_MAP_3D_COP), c.getDisplays().map { it.attachedPanelType })

        // Attaching NONE is reported as success but takes display 0 out of the active pop-out
        // count, just as detachPanel does for display 1.
        assertTrue(c.attachPanelToDisplay(0, PanelType.NONE))
        assertTrue(c.detachPanel(1))
        // Detaching from an unknown display id returns false.
        assertFalse(c.detachPanel(7))
        assertEquals(0, c.getActivePopOutsCount())

        c.registerCaptureDevice(HardwareCaptureDevice("hdmi0", "HDMI grabber", "USB3", listOf("1920x1080")))
        assertTrue(c.startCapture("hdmi0"))
        // Starting capture on an id that was never registered returns false and leaves the known
        // device untouched.
        assertFalse(c.startCapture("sdi9"))
        assertTrue(c.getCaptureDevices().single().isCapturing)
        assertTrue(c.stopCapture("hdmi0"))
        assertFalse(c.getCaptureDevices().single().isCapturing)
    }
}
