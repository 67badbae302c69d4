package app.cyrinix.probe.ar

import java.util.concurrent.atomic.AtomicLong

/**
 * Both settings are read on every call, so changing them takes effect from the next composed
 * frame.
 */
class TransparentHudCompositor(
    var displayMode: HudDisplayMode = HudDisplayMode.PASS_THROUGH_FULL_TRANSPARENT,
    var declutterLevel: DeclutterLevel = DeclutterLevel.STANDARD_HUD,
) {
    enum class HudDisplayMode {
        PASS_THROUGH_FULL_TRANSPARENT, // fully transparent background
        SPLIT_SCREEN_TACTICAL,         // mostly opaque background
        HYBRID_PIP_EYEBOX              // partly opaque background
    }

    enum class DeclutterLevel {
        MINIMAL_COMBAT, // Reticle, horizon and warnings only
        STANDARD_HUD,   // Adds the telemetry tapes
        FULL_RECON      // Telemetry tapes plus four recon elements
    }

    private val frameCounter = AtomicLong(0)

    data class HudTelemetryFrame(
        val pitchDeg: Double,
        val rollDeg: Double,
        val yawDeg: Double,
        val altitudeMsl: Double,
        val groundSpeedMps: Double,
        val batteryPct: Int,
        val criticalWarning: String? = null
    )

    data class RenderedHudLayer(
        val displayMode: HudDisplayMode,
        val declutterLevel: DeclutterLevel,
        val renderedElementsCount: Int,
        val backgroundAlpha: Float,
        val primaryReticleVisible: Boolean,
        val artificialHorizonVisible: Boolean,
        val telemetryTapeVisible: Boolean,
        val warningBannerVisible: Boolean,
        val frameIndex: Long
    )

    /**
     * Composes one HUD overlay frame for the current display mode and declutter level.
     */
    fun composeHudFrame(telemetry: HudTelemetryFrame): RenderedHudLayer {
        // incrementAndGet makes the first frame index 1 and gives concurrent callers distinct
        // indices.
        val currentIdx = frameCounter.incrementAndGet()

        val alpha = when (displayMode) {
            HudDisplayMode.PASS_THROUGH_FULL_TRANSPARENT -> 0.0f
            HudDisplayMode.SPLIT_SCREEN_TACTICAL -> 0.75f
            HudDisplayMode.HYBRID_PIP_EYEBOX -> 0.35f
        }

        // Totals: MINIMAL_COMBAT gives 2, STANDARD_HUD 5, FULL_RECON 9, each plus 1 when the
        // warning banner shows.
        var renderedCount = 0
        
        // Always render core reticle
        val reticle = true
        renderedCount++
        
        // Artificial horizon is rendered at every declutter level
        val horizon = true
        renderedCount++

        val telemetryTape = declutterLevel != DeclutterLevel.MINIMAL_COMBAT
        if (telemetryTape) {
            renderedCount += 3 // three tape elements
        }

        // A null or blank message alone raises no banner; battery at exactly 20 percent does not
        // either, while 19 does.
        val warning = telemetry.criticalWarning?.isNotBlank() == true || telemetry.batteryPct < 20
        if (warning) {
            renderedCount++
        }

        // Recon level adds four extra elements
        if (declutterLevel == DeclutterLevel.FULL_RECON) {
            renderedCount += 4
        }

        return RenderedHudLayer(
            displayMode = displayMode,
            declutterLevel = declutterLevel,
            renderedElementsCount = renderedCount,
            backgroundAlpha = alpha,
            primaryReticleVisible = reticle,
            artificialHorizonVisible = horizon,
            telemetryTapeVisible = telemetryTape,
            warningBannerVisible = warning,
            frameIndex = currentIdx
        )
    }
}
