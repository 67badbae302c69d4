package app.cyrinix.probe.contracts

import java.io.Serializable

/**
 * Display breakpoint configuration.
 */
data class BreakpointConfig(
    val minDp: Int,
    val maxDp: Int,
    val layout: String,
    val touchTargetsMinDp: Int = 48,
    val mouseShortcutsEnabled: Boolean = false
) : Serializable
