package app.cyrinix.probe.contracts

import java.io.Serializable

/**
 * touchFirst and mouseFirst are independent flags; nothing here stops both being true.
 */
data class SurfaceCapability(
    val capabilityId: String,
    val name: String,
    val supportedSurfaces: Set<SurfaceType>,
    val breakpoints: Map<String, BreakpointConfig>,
    val touchFirst: Boolean,
    val mouseFirst: Boolean,
    val multiMonitorPopoutSupported: Boolean,
    val economicModeSupported: Boolean
) : Serializable
