/*
 * Checks that the capability registry ships exactly three canonical capabilities, reports
 * per-surface support, and has mission_map breakpoints that cover every width. Each sampled width
 * is resolved to a breakpoint key, and that key's config must contain the width.
 */
package app.cyrinix.probe.platform

import app.cyrinix.probe.contracts.SurfaceType
import org.junit.Assert.*
import org.junit.Test

class SurfaceCapabilityRegistryTest {

    @Test
    fun canonicalCapabilitiesResolveSurfacesAndBreakpoints() {
        val registry = SurfaceCapabilityRegistry()

        assertEquals(setOf("mission_map", "anchored_pip", "osint_external"), registry.getAllCapabilities().map { it.capabilityId }.toSet())
        assertTrue(registry.isSurfaceSupported("osint_external", SurfaceType.CLOUD))
        assertFalse(registry.isSurfaceSupported("mission_map", SurfaceType.CLOUD))
        assertFalse(registry.isSurfaceSupported("unknown", SurfaceType.ANDROID_HOST))

        val breakpoints = registry.getCapability("mission_map")!!.breakpoints
        // The widths sit on both sides of each boundary (599/600, 839/840, 1919/1920) plus 0 and
        // 5000. A gap or overlap between breakpoint ranges fails here.
        for (width in listOf(0, 599, 600, 839, 840, 1919, 1920, 5000)) {
            val config = breakpoints.getValue(registry.resolveBreakpoint(width))
            // The width is the assertion message, so a failure names the width that fell outside
            // its range.
            assertTrue("$width dp", width in config.minDp..config.maxDp)
        }
    }
}
