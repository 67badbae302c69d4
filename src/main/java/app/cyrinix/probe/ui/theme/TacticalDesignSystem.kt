package app.cyrinix.probe.ui.theme

// Theme palettes, HUD visibility handling and a WCAG contrast helper.
// Touch input is debounced (250ms threshold) and the HUD hides itself after a period without input.
// The NVG palette stays within the red spectrum to preserve night vision.
object TacticalDesignSystem {

    const val DEFAULT_HUD_AUTOHIDE_TIMEOUT_MS = 5000L
    const val MIN_TOUCH_TARGET_DP = 56
    const val TOUCH_DEBOUNCE_THRESHOLD_MS = 250L

    // ============================================================================================
    // 1. States & Modes
    // ============================================================================================
    enum class TacticalThemeMode(val id: String, val displayName: String) {
        /**
         * Colour values are ARGB with alpha in the top byte. Literals such as 0xFF000000 exceed
         * Int range, which is why the palette fields are Long.
         */
        TACTICAL_DARK("tactical_dark", "Tactical Dark (Standard)"),
        SUNBURST_HIGH_VIS("sunburst", "Sunburst (Direct Sunlight High-Vis)"),
        NVG_RED("nvg_red", "NVG Red (Night Vision Preservation)"),
        TACTICAL_GREEN("tactical_green", "Tactical Green (Low-Signature)")
    }

    // ============================================================================================
    // 2. Color Semantic Mappings
    // ============================================================================================
    data class TacticalPalette(
        val background: Long,
        val surface: Long,
        val surfaceElevated: Long,
        val textPrimary: Long,
        val textSecondary: Long,
        val accentPrimary: Long,
        val accentWarning: Long,
        val accentAlert: Long,
        val accentFriendly: Long,
        val gridOverlay: Long,
        val hudBorder: Long
    )

    // MODE 1: TACTICAL DARK (STANDARD)
    // Background: Near-black navy. Accent: Cyan.
    val DARK_PALETTE = TacticalPalette(
        background = 0xFF0B0F14,       // Near-black
        surface = 0xFF141C24,          // Dark slate surface
        surfaceElevated = 0xFF1E293B,  // Slightly lifted surface
        textPrimary = 0xFFF1F5F9,      // Off-white
        textSecondary = 0xFF94A3B8,    // Slate grey
        accentPrimary = 0xFF00E5FF,    // Electric Cyan
        accentWarning = 0xFFFFB703,    // Amber
        accentAlert = 0xFFFF0055,      // Red
        accentFriendly = 0xFF00F59B,   // Neon green
        gridOverlay = 0x3300E5FF,      // 20% opacity cyan grid
        hudBorder = 0xFF334155         // Slate border
    )

    // MODE 2: SUNBURST HIGH-VIS
    // Background: Pure white. Text/Accents: Dark, high-contrast colors.
    val SUNBURST_PALETTE = TacticalPalette(
        background = 0xFFFFFFFF,       // Absolute white
        surface = 0xFFF8FAFC,          // Very light slate
        surfaceElevated = 0xFFE2E8F0,  // Light gray
        textPrimary = 0xFF000000,      // Pure black
        textSecondary = 0xFF1E293B,    // Dark slate
        accentPrimary = 0xFF0284C7,    // Blue
        accentWarning = 0xFFD97706,    // Orange
        accentAlert = 0xFFDC2626,      // Red
        accentFriendly = 0xFF16A34A,   // Green
        gridOverlay = 0x660284C7,      // 40% opacity blue grid
        hudBorder = 0xFF475569         // Dark border boundary
    )

    // MODE 3: NVG RED
    // Background: Pure Black. Text/Accents: Red spectrum bands exclusively.
    val NVG_RED_PALETTE = TacticalPalette(
        background = 0xFF000000,       // Pure black
        surface = 0xFF180000,          // Dark red surface
        surfaceElevated = 0xFF2A0000,  // Elevated dark red surface
        textPrimary = 0xFFFF2020,      // Bright red
        textSecondary = 0xFFA01010,    // Deep dark red
        accentPrimary = 0xFFFF0000,    // Pure red
        accentWarning = 0xFFFF6000,    // Orange-red
        accentAlert = 0xFFFF0033,      // Crimson
        accentFriendly = 0xFFFF4040,   // Light red
        gridOverlay = 0x44FF0000,      // Translucent red grid lines
        hudBorder = 0xFF660000         // Dark red outline
    )

    // MODE 4: TACTICAL GREEN
    // Background: Near-black green. Text/Accents: Mostly green spectrum.
    val TACTICAL_GREEN_PALETTE = TacticalPalette(
        background = 0xFF000800,       // Near-black green
        surface = 0xFF001500,          // Very dark green
        surfaceElevated = 0xFF002800,  // Dark green surface
        textPrimary = 0xFF00FF66,      // Bright green
        textSecondary = 0xFF009933,    // Mid green
        accentPrimary = 0xFF00FF00,    // Pure green
        accentWarning = 0xFFCCFF00,    // Yellow-green
        accentAlert = 0xFFFF3300,      // Red-orange
        accentFriendly = 0xFF33FF99,   // Mint green
        gridOverlay = 0x3300FF66,      // 20% transparent green
        hudBorder = 0xFF004411         // Dark green contour
    )

    /**
     * Because the when is used as an expression without an else, adding a mode fails to compile
     * until it gets a palette here.
     */
    fun getPalette(mode: TacticalThemeMode): TacticalPalette {
        return when (mode) {
            TacticalThemeMode.TACTICAL_DARK -> DARK_PALETTE
            TacticalThemeMode.SUNBURST_HIGH_VIS -> SUNBURST_PALETTE
            TacticalThemeMode.NVG_RED -> NVG_RED_PALETTE
            TacticalThemeMode.TACTICAL_GREEN -> TACTICAL_GREEN_PALETTE
        }
    }

    // ============================================================================================
    // 3. HUD State Management & Touch Sync Loop
    // ============================================================================================
    class HudVisibilityController(
        var autoHideTimeoutMs: Long = DEFAULT_HUD_AUTOHIDE_TIMEOUT_MS, // Auto-hide overlays after this much time without input
        var isAutoHiddenEnabled: Boolean = true
    ) {
        /**
         * Starting at 0 puts the first real epoch timestamp far outside the debounce window, so
         * the first touch is always accepted.
         */
        private var lastTouchProcessedEpochMs: Long = 0L
        var isVisible: Boolean = true
            private set
        /**
         * The first auto-hide countdown is measured from construction, before any input arrives.
         */
        var lastInteractionEpochMs: Long = System.currentTimeMillis()
            private set

        /**
         * Called on screen touch/tap event.
         * Evaluates debounce filter, resets auto-hide timers, and signals overlays visibility.
         *
         * @param nowMs Evaluation epoch timestamp.
         * @return True if overlay state visibility switched (e.g. was hidden before).
         */
        fun notifyUserInteraction(nowMs: Long = System.currentTimeMillis()): Boolean {
            // Rejected touches leave lastTouchProcessedEpochMs alone, so the 250 ms window runs
            // from the last accepted touch. For example, with an accepted touch at 1000, a touch
            // at 1200 is dropped and one at 1250 passes. A nowMs earlier than the last accepted
            // touch gives a negative gap and is also dropped.
            val isDebounced = nowMs - lastTouchProcessedEpochMs < TOUCH_DEBOUNCE_THRESHOLD_MS
            if (isDebounced) {
                // A dropped touch does not reset the inactivity timer and does not reveal a hidden
                // HUD.
                return false // Reject interaction immediately (jitter filter)
            }

            lastTouchProcessedEpochMs = nowMs
            lastInteractionEpochMs = nowMs

            // Returns true only on a hidden-to-visible change. An accepted touch on a visible HUD
            // only restarts the timer.
            val wasHidden = !isVisible
            isVisible = true
            return wasHidden
        }

        /**
         * Toggles overlay visibility and resets the inactivity timer.
         */
        fun toggleVisibility(): Boolean {
            // This path does not read or update lastTouchProcessedEpochMs, so toggles are not
            // debounced. It always reads the system clock instead of taking nowMs.
            isVisible = !isVisible
            lastInteractionEpochMs = System.currentTimeMillis()
            return isVisible
        }

        /**
         * Evaluates inactivity. Hides the tactical overlays automatically if timeout expires.
         *
         * @param nowMs Evaluation epoch timestamp.
         * @return True if overlays were hidden during this check loop.
         */
        fun checkAutoHide(nowMs: Long = System.currentTimeMillis()): Boolean {
            // Returning early when already hidden makes a true result mark only the
            // visible-to-hidden change, never a repeat.
            if (!isAutoHiddenEnabled || !isVisible) return false

            // The comparison is inclusive. With the last interaction at 10000 and a 5000 ms
            // timeout, the HUD hides at nowMs 15000. A timeout of 0 hides on the first check.
            val isExpired = nowMs - lastInteractionEpochMs >= autoHideTimeoutMs
            if (isExpired) {
                isVisible = false
                return true // Overlay hidden automatically
            }
            return false
        }

        /**
         * Shows the overlays and resets the inactivity timer.
         */
        fun forceVisible() {
            isVisible = true
            lastInteractionEpochMs = System.currentTimeMillis()
        }
    }

    // ============================================================================================
    // 4. Accessibility & Contrast Verification Helper (WCAG)
    // ============================================================================================

    /**
     * Calculates WCAG contrast ratio between two colors [Long].
     * Formulas compliant with sRGB linearization equations.
     *
     * @param foregroundHex Target text/foreground hex color (e.g. 0xFFF1F5F9).
     * @param backgroundHex Target canvas/surface background hex color (e.g. 0xFF0B0F14).
     * @return Calculated ratio [Double]. WCAG AAA asks for >= 7.0 on normal text.
     */
    fun calculateContrastRatio(foregroundHex: Long, backgroundHex: Long): Double {
        val l1 = calculateRelativeLuminance(foregroundHex)
        val l2 = calculateRelativeLuminance(backgroundHex)

        val lighter = maxOf(l1, l2)
        val darker = minOf(l1, l2)

        // Ordering the luminances makes the ratio independent of argument order and keeps it
        // between 1.0 and 21.0. White on black gives (1.0 + 0.05) / (0.0 + 0.05) = 21.0. Identical
        // colours give 1.0.
        return (lighter + 0.05) / (darker + 0.05)
    }

    private fun calculateRelativeLuminance(colorHex: Long): Double {
        // Extract RGB channels in range [0.0, 1.0]
        val r = ((colorHex shr 16) and 0xFF) / 255.0
        // Only the low 24 bits are read, so the alpha byte is ignored. Translucent values such as
        // gridOverlay are measured as if opaque.
        val g = ((colorHex shr 8) and 0xFF) / 255.0
        val b = (colorHex and 0xFF) / 255.0

        // Gamma correction / linear transformations
        val rLin = if (r <= 0.03928) r / 12.92 else Math.pow((r + 0.055) / 1.055, 2.4)
        // Channels at or below 0.03928 use the linear segment. Brighter channels use the 2.4 power
        // curve.
        val gLin = if (g <= 0.03928) g / 12.92 else Math.pow((g + 0.055) / 1.055, 2.4)
        val bLin = if (b <= 0.03928) b / 12.92 else Math.pow((b + 0.055) / 1.055, 2.4)

        // Luminance coefficients (Rec. 709)
        return 0.2126 * rLin + 0.7152 * gLin + 0.0722 * bLin
    }
}
