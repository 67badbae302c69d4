/*
 * Builds a fixed table of three UI capabilities when the registry is constructed. Each capability
 * lists the surfaces it runs on, and all three share one width-breakpoint map. After init the
 * public methods only read the table, and none of them adds or removes capabilities.
 */
package app.cyrinix.probe.platform

import app.cyrinix.probe.contracts.BreakpointConfig
import app.cyrinix.probe.contracts.SurfaceCapability
import app.cyrinix.probe.contracts.SurfaceType

import java.util.concurrent.ConcurrentHashMap

/**
 * Registro local de superfícies e capacidades de UI (Surface Capability Registry).
 *
 * Resolve e gerencia matrizes de habilidades de renderização e ancoragem,
 * cruzando breakpoints de tela (telefone, tablet, desktop) com as superfícies
 * suportadas por cada capacidade.
 */
class SurfaceCapabilityRegistry {

    /**
     * This map is filled only by the init block.
     */
    private val capabilities = ConcurrentHashMap<String, SurfaceCapability>()

    init {
        registerCanonicalCapabilities()
    }

    private fun registerCanonicalCapabilities() {
        // These keys must match the names resolveBreakpoint returns. The leading pair of numbers
        // in each entry follows the same edges it uses: 600, 840 and 1920.
        val defaultBreakpoints = mapOf(
            "phone" to BreakpointConfig(0, 599, "bottom_sheet", 56, false),
            "tablet" to BreakpointConfig(600, 839, "corner_dock", 56, false),
            "desktop" to BreakpointConfig(840, 1919, "floating_resizable", 48, true),
            "large_screen" to BreakpointConfig(1920, 99999, "multi_window_popout", 48, true)
        )

        // Mapas são suportados no Android Host/Client, Web Local e Web C2 Desktop
        val mapaMissaoCapability = SurfaceCapability(
            capabilityId = "mission_map",
            name = "Mapa da Missão (COP)",
            supportedSurfaces = setOf(
                SurfaceType.ANDROID_HOST,
                SurfaceType.ANDROID_CLIENT,
                SurfaceType.WEB_LOCAL,
                SurfaceType.WEB_C2_DESKTOP
            ),
            breakpoints = defaultBreakpoints,
            popOutSupported = true,
            dockSupported = true,
            floatingModeSupported = true,
            anchoredModeSupported = true
        )

        // Reprodutores PiP ancorados
        val playerCapability = SurfaceCapability(
            capabilityId = "anchored_pip",
            name = "Player Ancorado PiP",
            supportedSurfaces = setOf(
                SurfaceType.ANDROID_HOST,
                SurfaceType.ANDROID_CLIENT,
                SurfaceType.WEB_LOCAL,
                SurfaceType.WEB_C2_DESKTOP
            ),
            breakpoints = defaultBreakpoints,
            popOutSupported = true,
            dockSupported = true,
            floatingModeSupported = true,
            anchoredModeSupported = true
        )

        // OSINT disponível na Web C2 Desktop, Cloud e host Android
        val osintCapability = SurfaceCapability(
            capabilityId = "osint_external",
            name = "Fontes Externas & OSINT",
            supportedSurfaces = setOf(
                SurfaceType.WEB_C2_DESKTOP,
                SurfaceType.CLOUD,
                SurfaceType.ANDROID_HOST
            ),
            breakpoints = defaultBreakpoints,
            popOutSupported = false,
            dockSupported = true,
            floatingModeSupported = false,
            anchoredModeSupported = true
        )

        // Entries are keyed by capabilityId, so a repeated id would replace the earlier entry.
        capabilities[mapaMissaoCapability.capabilityId] = mapaMissaoCapability
        capabilities[playerCapability.capabilityId] = playerCapability
        capabilities[osintCapability.capabilityId] = osintCapability
    }

    fun getCapability(id: String): SurfaceCapability? = capabilities[id]

    fun isSurfaceSupported(capabilityId: String, surface: SurfaceType): Boolean {
        // An unknown capability id gives false instead of an error. For example, "osint_external"
        // with ANDROID_CLIENT is also false because that surface is not in its set.
        val cap = capabilities[capabilityId] ?: return false
        return cap.supportedSurfaces.contains(surface)
    }

    /**
     * Examples: 599 gives phone, 600 gives tablet, 1919 gives desktop, and 1920 or more gives
     * large_screen. Negative widths fall to phone. The breakpoint map is not consulted, so editing
     * it alone does not change these results.
     */
    fun resolveBreakpoint(widthDp: Int): String {
        return when {
            widthDp < 600 -> "phone"
            widthDp < 840 -> "tablet"
            widthDp < 1920 -> "desktop"
            else -> "large_screen"
        }
    }

    /**
     * Returns a snapshot list whose order follows the hash map's iteration, not the order of
     * registration.
     */
    fun getAllCapabilities(): List<SurfaceCapability> = capabilities.values.toList()
}
