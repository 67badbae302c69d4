package app.cyrinix.probe.ui.accessibility

import java.util.concurrent.ConcurrentLinkedQueue

object TacticalAccessibilityEngine {

    /**
     * Selects which remapping adaptTacticalColor applies; NORMAL returns the color unchanged.
     */
    enum class ColorVisionDeficiency {
        NORMAL,           // Standard 3-channel RGB spectrum
        DEUTERANOPIA,     // Red-Green colorblindness
        PROTANOPIA,       // Red-blind
        TRITANOPIA,       // Blue-Yellow
        MONOCHROME_HIGH_CONTRAST // Pure black and white rendering
    }

    data class AccessibilityConfig(
        var visionProfile: ColorVisionDeficiency = ColorVisionDeficiency.NORMAL,
        var textScaleMultiplier: Float = 1.0f,           // setClampedTextScale keeps it within 1.0 to 2.0
        var highContrastTextEnabled: Boolean = false,
        var screenReaderAnnouncementsEnabled: Boolean = true,
        var switchNavigationEnabled: Boolean = false
    ) {
        /**
         * Values below 1.0 become 1.0 and values above 2.0 become 2.0, so 0.5 stores 1.0 and 3.0
         * stores 2.0.
         */
        fun setClampedTextScale(scale: Float) {
            this.textScaleMultiplier = scale.coerceIn(1.0f, 2.0f)
        }
    }

    // --- Non-Visual Signal Announcer / Aria-Live Queue ---
    class TacticalAudioAnnouncementQueue(private val announcementThrottleMs: Long = 1000L) {
        data class Announcement(
            val message: String,
            val priority: Priority,
            val epochMs: Long = System.currentTimeMillis()
        )

        enum class Priority { LOW, NORMAL, CRITICAL }

        private val queue = ConcurrentLinkedQueue<Announcement>()
        /**
         * Starts at 0, so the first poll is throttled only if nowMs is below
         * announcementThrottleMs.
         */
        private var lastAnnouncementMs: Long = 0L

        /**
         * Both priorities are appended to the tail, so a CRITICAL message still waits behind items
         * queued before it.
         */
        fun enqueue(message: String, priority: Priority = Priority.NORMAL) {
            val announcement = Announcement(message, priority)
            
            if (priority == Priority.CRITICAL) {
                queue.add(announcement)
            } else {
                queue.add(announcement)
            }
        }

        /**
         * Returns null when empty or throttled; otherwise removes the head, records nowMs as the
         * last announcement time and returns the message with the cue prefix.
         */
        fun pollNextAnnouncement(nowMs: Long = System.currentTimeMillis()): String? {
            if (queue.isEmpty()) return null

            // Throttle announcements that arrive too soon after the previous one
            if (nowMs - lastAnnouncementMs < announcementThrottleMs) {
                // Let critical alerts bypass the throttle
                val peek = queue.peek()
                // Only the head is checked, so a CRITICAL item behind a LOW or NORMAL one is still
                // held by the throttle.
                if (peek?.priority != Priority.CRITICAL) {
                    return null
                }
            }

            // The elvis guards against another thread emptying the queue after the isEmpty check.
            val announcement = queue.poll() ?: return null
            lastAnnouncementMs = nowMs

            return "[TACTICAL_CUE] ${announcement.message}"
        }

        fun getPendingCount(): Int = queue.size
        fun clear() { queue.clear() }
    }

    /**
     * Accessibility Color Adapter Protocol.
     * Remaps an 8-bit-per-channel ARGB color for deuteranopia, protanopia, tritanopia or monochrome high contrast.
     */
    fun adaptTacticalColor(colorArgb: Long, deficiency: ColorVisionDeficiency): Long {
        if (deficiency == ColorVisionDeficiency.NORMAL) {
            return colorArgb
        }

        // Alpha is kept as a Long and written back unchanged, so transparency survives every
        // remapping.
        val a = (colorArgb shr 24) and 0xFF
        val r = ((colorArgb shr 16) and 0xFF).toDouble()
        val g = ((colorArgb shr 8) and 0xFF).toDouble()
        val b = (colorArgb and 0xFF).toDouble()

        val (nr, ng, nb) = when (deficiency) {
            // Each row's weights sum to 1.0, so channels stay within 0 to 255. Pure red 0xFFFF0000
            // gives 159.375, 178.5 and 0, which truncate to 0xFF9FB200.
            ColorVisionDeficiency.DEUTERANOPIA -> {
                // Deuteranopia compensation matrix
                val newR = 0.625 * r + 0.375 * g + 0.0 * b
                val newG = 0.700 * r + 0.300 * g + 0.0 * b
                val newB = 0.0 * r + 0.300 * g + 0.700 * b
                Triple(newR.coerceIn(0.0, 255.0), newG.coerceIn(0.0, 255.0), newB.coerceIn(0.0, 255.0))
            }
            ColorVisionDeficiency.PROTANOPIA -> {
                // Protanopia compensation matrix
                val newR = 0.567 * r + 0.433 * g + 0.0 * b
                val newG = 0.558 * r + 0.442 * g + 0.0 * b
                val newB = 0.0 * r + 0.242 * g + 0.758 * b
                Triple(newR.coerceIn(0.0, 255.0), newG.coerceIn(0.0, 255.0), newB.coerceIn(0.0, 255.0))
            }
            ColorVisionDeficiency.TRITANOPIA -> {
                val newR = 0.950 * r + 0.050 * g + 0.0 * b
                val newG = 0.0 * r + 0.433 * g + 0.567 * b
                val newB = 0.0 * r + 0.475 * g + 0.525 * b
                Triple(newR.coerceIn(0.0, 255.0), newG.coerceIn(0.0, 255.0), newB.coerceIn(0.0, 255.0))
            }
            // Weighted luminance above 120 becomes white, otherwise black. Pure red gives about
            // 76.2 and turns black; grey 128 turns white.
            ColorVisionDeficiency.MONOCHROME_HIGH_CONTRAST -> {
                // Threshold luminance to pure black or white
                val luminance = (0.299 * r + 0.587 * g + 0.114 * b)
                val contrastLum = if (luminance > 120.0) 255.0 else 0.0
                Triple(contrastLum, contrastLum, contrastLum)
            }
            else -> Triple(r, g, b)
        }

        // toLong truncates the fractional part, and masking each channel to 8 bits before shifting
        // keeps channels from overlapping.
        return ((a shl 24) or
                ((nr.toLong() and 0xFF) shl 16) or
                ((ng.toLong() and 0xFF) shl 8) or
                (nb.toLong() and 0xFF))
    }

    /**
     * Switch Navigation Focus Coordinator cycling through registered focus nodes.
     */
    class TacticalFocusCoordinator {
        /**
         * Order of registration sets the cycling order; currentFocusIndex indexes into this list.
         */
        private val focusNodes = mutableListOf<String>()
        var currentFocusIndex = -1
            private set

        /**
         * Replaces all nodes and focuses the first. With no ids the old index stays, but
         * getCurrentlyFocusedNode returns null because the list is empty.
         */
        fun registerNodes(vararg nodeIds: String) {
            focusNodes.clear()
            focusNodes.addAll(nodeIds)
            if (focusNodes.isNotEmpty()) currentFocusIndex = 0
        }

        fun getCurrentlyFocusedNode(): String? {
            return if (currentFocusIndex in focusNodes.indices) focusNodes[currentFocusIndex] else null
        }

        fun moveNext(): String? {
            if (focusNodes.isEmpty()) return null
            // Wraps past the end, so with three nodes index 2 moves to 0; from -1 it moves to 0.
            currentFocusIndex = (currentFocusIndex + 1) % focusNodes.size
            return focusNodes[currentFocusIndex]
        }

        fun movePrevious(): String? {
            if (focusNodes.isEmpty()) return null
            // Wraps below zero, so index 0 moves to the last node.
            currentFocusIndex = if (currentFocusIndex - 1 < 0) focusNodes.size - 1 else currentFocusIndex - 1
            return focusNodes[currentFocusIndex]
        }

        fun setFocus(nodeId: String): Boolean {
            // indexOf takes the first match, so a duplicated id always focuses its earliest
            // position; unknown ids leave focus unchanged.
            val idx = focusNodes.indexOf(nodeId)
            if (idx != -1) {
                currentFocusIndex = idx
                return true
            }
            return false
        }
    }
}
