/*
 * Checks how registered geographic targets project into a drone camera view, and how the HUD
 * compositor counts elements by declutter level and warnings. The projection result carries
 * normalized screen coordinates, slant range, viewport and terrain occlusion flags, and an x-ray
 * alpha. Both fixture targets sit near the equator, where one degree of latitude or longitude is
 * taken as 111320 m.
 */
package app.cyrinix.probe.ar

import app.cyrinix.probe.ar.CrossDroneArEngine.DroneCameraPose
import app.cyrinix.probe.ar.CrossDroneArEngine.GeoPoint3D
import app.cyrinix.probe.ar.TransparentHudCompositor.DeclutterLevel
import app.cyrinix.probe.ar.TransparentHudCompositor.HudDisplayMode
import org.junit.Assert.*
import org.junit.Test

class ArEnginesTest {

    private val engine = CrossDroneArEngine().apply {
        // "north" is 0.01° north at the camera's own 100 m altitude. "east-below" is 100 m east
        // (100 / 111320 degrees of longitude) at altitude 0, which is 100 m below the camera.
        registerTarget("north", GeoPoint3D(0.01, 0.0, 100.0))
        registerTarget("east-below", GeoPoint3D(0.0, 100.0 / 111320.0, 0.0))
    }

    private fun camera(heading: Double, gimbalPitch: Double = 0.0, gimbalYaw: Double = 0.0) =
        DroneCameraPose("uav-1", GeoPoint3D(0.0, 0.0, 100.0), heading, gimbalPitch, gimbalYaw)

    @Test
    fun targetsProjectOntoTheCameraViewOrAreLeftOut() {
        val ahead = engine.projectTargetToDroneView("north", "T1", camera(0.0))!!
        assertEquals(0.5f, ahead.normalizedScreenX, 1e-4f)
        assertEquals(0.5f, ahead.normalizedScreenY, 1e-4f)
        assertTrue(ahead.isInsideViewport)
        // Level range: 0.01° × 111320 m/° = 1113.2 m, with no height difference.
        assertEquals(1113.2, ahead.slantRangeMeters, 0.1)

        // With heading -21 the camera looks 21° left of north, so the target lands right of
        // centre. The expected 0.5 + tan 21° / (2 tan 42°) is a pinhole projection with a 42°
        // half-angle.
        val right = engine.projectTargetToDroneView("north", "T1", camera(-21.0))!!
        assertEquals(0.5 + Math.tan(Math.toRadians(21.0)) / (2 * Math.tan(Math.toRadians(42.0))), right.normalizedScreenX.toDouble(), 1e-4)

        // The heading of 80 plus a gimbal yaw of 10 points due east. A pitch of -45 matches a
        // target 100 m east and 100 m down, so it sits at the centre. With terrain at 20 m the
        // target is flagged as occluded and drawn with alpha 0.45.
        val below = engine.projectTargetToDroneView("east-below", "T2", camera(80.0, gimbalPitch = -45.0, gimbalYaw = 10.0), terrainElevationMsl = 20.0)!!
        assertEquals(0.5f, below.normalizedScreenX, 1e-3f)
        assertEquals(0.5f, below.normalizedScreenY, 1e-3f)
        assertTrue(below.isOccludedByTerrain)
        assertEquals(0.45f, below.xRayAlpha)

        // A target behind the camera still gets a projection, but it is outside the viewport. Only
        // an unregistered id gives null.
        assertFalse(engine.projectTargetToDroneView("north", "T1", camera(180.0))!!.isInsideViewport)
        assertNull(engine.projectTargetToDroneView("south", "T3", camera(0.0)))
    }

    @Test
    fun hudComposesElementsByDeclutterLevelAndWarnings() {
        val hud = TransparentHudCompositor(HudDisplayMode.SPLIT_SCREEN_TACTICAL)
        // The blank warning " " counts as no warning: the frame shows no banner and adds no
        // element.
        val calm = TransparentHudCompositor.HudTelemetryFrame(0.0, 0.0, 90.0, 120.0, 12.0, 20, criticalWarning = " ")
        val expected = mapOf(DeclutterLevel.MINIMAL_COMBAT to 2, DeclutterLevel.STANDARD_HUD to 5, DeclutterLevel.FULL_RECON to 9)

        expected.forEach { (level, count) ->
            hud.declutterLevel = level
            assertEquals(count, hud.composeHudFrame(calm).renderedElementsCount)
            // A battery of 19 % or a non-blank warning each adds exactly one element on top of the
            // level's base count (2, 5 or 9).
            assertEquals(count + 1, hud.composeHudFrame(calm.copy(batteryPct = 19)).renderedElementsCount)
            assertEquals(count + 1, hud.composeHudFrame(calm.copy(criticalWarning = "LINK LOST")).renderedElementsCount)
        }
        val layer = hud.composeHudFrame(calm)
        assertEquals(0.75f, layer.backgroundAlpha)
        // frameIndex is 10 because the loop above composed nine frames (three levels × three
        // calls), so the index counts every composeHudFrame call on this compositor.
        assertEquals(10L, layer.frameIndex)
        assertFalse(layer.warningBannerVisible)
        hud.displayMode = HudDisplayMode.PASS_THROUGH_FULL_TRANSPARENT
        assertEquals(0.0f, hud.composeHudFrame(calm).backgroundAlpha)
    }
}
