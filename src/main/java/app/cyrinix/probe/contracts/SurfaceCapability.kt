package app.cyrinix.probe.contracts

import java.io.Serializable

/**
 * The four mode flags are independent; any combination may be set.
 */
data class SurfaceCapability(
    val capabilityId: String,
    val name: String,
    val supportedSurfaces: Set<SurfaceType>,
    val breakpoints: Map<String, BreakpointConfig>,
    val popOutSupported: Boolean,
    val dockSupported: Boolean,
    val floatingModeSupported: Boolean,
    val anchoredModeSupported: Boolean
) : Serializable
