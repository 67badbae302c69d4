/*
 * Keeps an in-memory registry of desktop displays and capture devices, and tracks which panel each
 * display shows and which devices are capturing. A coordinator holds displays keyed by index in a
 * concurrent map and devices in a copy-on-write list. Displays and devices must be registered
 * first, because the attach, detach, start and stop calls return false for an unknown index or id.
 * Those calls change flags on the shared data objects, so any caller holding one of those objects
 * sees the change.
 */
package app.cyrinix.probe.desktop

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Desktop OS Polyfill & Engine Contract Mapping (Windows / Linux).
 */
object NativeDesktopBridgeContract {

    enum class DesktopPlatform {
        WINDOWS_NATIVE, LINUX_NATIVE, GENERIC_POSIX
    }

    enum class HardwareHwAccEngine {
        DIRECT3D11_D3D12, WINDOWS_MEDIA_FOUNDATION, LINUX_VAAPI, LINUX_VDPAU, GSTREAMER_HARDWARE
    }

    enum class PanelType {
        NONE, PRIMARY_VIDEO_MATRIX, MISSION_MAP_3D_COP, AI_THREAT_BOARD, TIMELINE_AAR_FORENSICS
    }

    data class DesktopDisplayOutput(
        val displayIndex: Int,
        val displayName: String,
        val widthPx: Int,
        val heightPx: Int,
        val refreshRateHz: Int = 60,
        var attachedPanelType: PanelType = PanelType.NONE,
        var isPopOutWindowActive: Boolean = false
    )

    data class HardwareCaptureDevice(
        val deviceId: String,
        val deviceName: String,
        val busType: String,
        val supportedResolutions: List<String>,
        var isCapturing: Boolean = false
    )

    /**
     * Multi-Monitor Pop-Out Coordinator emulation.
     */
    class MultiMonitorCanvasCoordinator(
        val platform: DesktopPlatform = DesktopPlatform.WINDOWS_NATIVE,
        val hwAccEngine: HardwareHwAccEngine = HardwareHwAccEngine.DIRECT3D11_D3D12
    ) {
        /**
         * Registering a second display with the same index replaces the first one.
         */
        private val displays = ConcurrentHashMap<Int, DesktopDisplayOutput>()
        /**
         * Devices with duplicate ids are all kept, and start and stop act only on the first match
         * in insertion order.
         */
        private val captureDevices = CopyOnWriteArrayList<HardwareCaptureDevice>()

        fun registerDisplay(display: DesktopDisplayOutput) {
            displays[display.displayIndex] = display
        }

        fun attachPanelToDisplay(displayIndex: Int, panelType: PanelType): Boolean {
            val display = displays[displayIndex] ?: return false
            display.attachedPanelType = panelType
            // The pop-out flag follows the panel, so attaching NONE also clears it, just as
            // detachPanel does.
            display.isPopOutWindowActive = (panelType != PanelType.NONE)
            return true
        }

        fun detachPanel(displayIndex: Int): Boolean {
            val display = displays[displayIndex] ?: return false
            display.attachedPanelType = PanelType.NONE
            display.isPopOutWindowActive = false
            return true
        }

        fun registerCaptureDevice(device: HardwareCaptureDevice) {
            captureDevices.add(device)
        }

        fun startCapture(deviceId: String): Boolean {
            val dev = captureDevices.find { it.deviceId == deviceId } ?: return false
            dev.isCapturing = true
            return true
        }

        fun stopCapture(deviceId: String): Boolean {
            val dev = captureDevices.find { it.deviceId == deviceId } ?: return false
            dev.isCapturing = false
            return true
        }

        /**
         * Returns a new list ordered by index, so indices 2, 0, 1 come back as 0, 1, 2. Its
         * entries are the live objects, so changing them changes the registry.
         */
        fun getDisplays(): List<DesktopDisplayOutput> = displays.values.sortedBy { it.displayIndex }
        fun getCaptureDevices(): List<HardwareCaptureDevice> = captureDevices.toList()
        /**
         * Counts the displays whose most recent attach used a panel other than NONE.
         */
        fun getActivePopOutsCount(): Int = displays.values.count { it.isPopOutWindowActive }
    }
}
