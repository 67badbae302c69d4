/*
 * Checks the theme palettes, the contrast-ratio calculation, and the auto-hiding HUD controller,
 * whose timing is driven by explicit timestamps so that timeout and debounce edges can be hit
 * exactly.
 */
package app.cyrinix.probe.ui.theme

import app.cyrinix.probe.ui.theme.TacticalDesignSystem.TacticalThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TacticalDesignSystemTest {

    @Test
    fun everyModeHasItsOwnReadablePalette() {
        val palettes = TacticalThemeMode.values().map { TacticalDesignSystem.getPalette(it) }
        assertEquals(4, palettes.toSet().size)
        // In every palette, primary text on the background must reach a contrast ratio of at least
        // 4.5.
        palettes.forEach { assertTrue(TacticalDesignSystem.calculateContrastRatio(it.textPrimary, it.background) >= 4.5) }
        val nvg = TacticalDesignSystem.getPalette(TacticalThemeMode.NVG_RED)
        listOf(nvg.background, nvg.surface, nvg.textPrimary, nvg.textSecondary, nvg.accentPrimary, nvg.accentWarning,
            nvg.accentAlert, nvg.accentFriendly, nvg.gridOverlay, nvg.hudBorder).forEach {
            // In NVG_RED, every listed colour has a red channel at least as strong as its green
            // and blue channels.
            assertTrue((it shr 16 and 0xFF) >= (it shr 8 and 0xFF) && (it shr 16 and 0xFF) >= (it and 0xFF))
        }
    }

    @Test
    fun contrastIsSymmetricBoundedAndIgnoresAlpha() {
        assertEquals(21.0, TacticalDesignSystem.calculateContrastRatio(0xFFFFFFFF, 0xFF000000), 1e-9)
        // Alpha is ignored, so 0x00FFFFFF counts as white. Swapping the arguments gives the same
        // 21:1 ratio.
        assertEquals(21.0, TacticalDesignSystem.calculateContrastRatio(0xFF000000, 0x00FFFFFF), 1e-9)
        assertEquals(1.0, TacticalDesignSystem.calculateContrastRatio(0xFF777777, 0xFF777777), 1e-9)
        // Grey 0x777777 on white comes to about 4.48, just under 4.5.
        assertEquals(4.48, TacticalDesignSystem.calculateContrastRatio(0xFF777777, 0xFFFFFFFF), 0.01)
    }

    @Test
    fun hudHidesAfterTimeoutAndDebouncedTouchesDoNotRevealOrRestartIt() {
        // lastInteractionEpochMs is set at construction and serves as the base for every timestamp
        // below.
        val c = TacticalDesignSystem.HudVisibilityController(autoHideTimeoutMs = 5000)
        val t0 = c.lastInteractionEpochMs
        assertFalse(c.checkAutoHide(t0 + 4999))
        // The HUD hides exactly 5000 ms after the last interaction. Once hidden, later checks
        // return false.
        assertTrue(c.checkAutoHide(t0 + 5000))
        assertFalse(c.isVisible)
        assertFalse(c.checkAutoHide(t0 + 6000))

        // notifyUserInteraction returns true only when a touch reveals the HUD.
        assertTrue(c.notifyUserInteraction(t0 + 6000))
        // A touch 249 ms after the last one is ignored: it neither reveals the HUD nor restarts
        // the timer, so the next hide comes at 6000 + 5000.
        assertFalse(c.notifyUserInteraction(t0 + 6249))
        assertTrue(c.checkAutoHide(t0 + 11000))
        assertTrue(c.notifyUserInteraction(t0 + 11100))
        // A touch 250 ms after the last one passes the debounce. It returns false only because the
        // HUD is already shown, and it restarts the timer, so the hide moves to 11 350 + 5000 = 16
        // 350.
        assertFalse(c.notifyUserInteraction(t0 + 11350))
        assertFalse(c.checkAutoHide(t0 + 16349))
        assertTrue(c.checkAutoHide(t0 + 16350))

        c.isAutoHiddenEnabled = false
        // toggleVisibility returns the new visibility; the HUD was hidden at 16 350, so it is now
        // shown.
        assertTrue(c.toggleVisibility())
        // With auto-hide disabled, no timestamp hides the HUD.
        assertFalse(c.checkAutoHide(Long.MAX_VALUE))
    }
}
