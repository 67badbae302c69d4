/*
 * Drives MainActivity's live screen inside Robolectric. It starts the service, publishes an ffmpeg
 * test pattern to RTMP port 1935 and checks the preview badge, AI detection gated by the
 * operator's disclaimer, track states, geofence alerts, overlay drawing, the operator camera and
 * theme cycling. Each test gets a fresh AppDriver, reset state on the disclaimer engine and
 * MediaHub, and a full teardown through stopAll. The helpers build on each other: disclaimerDialog
 * opens the dialog, acceptDisclaimer fills in a callsign and confirms it, and feed pushes one
 * frame and waits for its result.
 */
package app.cyrinix.probe

import android.Manifest
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.cyrinix.probe.ai.OperationalDisclaimerEngine
import app.cyrinix.probe.ai.TacticalDetectionOverlay
import app.cyrinix.probe.ai.TacticalObjectDetector
import app.cyrinix.probe.ai.TacticalObjectDetector.AiFrameResult
import app.cyrinix.probe.ai.TacticalObjectDetector.BoundingBox
import app.cyrinix.probe.ai.TacticalObjectDetector.DetectionClass
import app.cyrinix.probe.ai.TacticalObjectDetector.GeofencePolygon
import app.cyrinix.probe.ai.TacticalObjectDetector.TacticalPoint
import app.cyrinix.probe.ai.TacticalObjectDetector.TrackState
import app.cyrinix.probe.media.MediaHub
import app.cyrinix.probe.ui.TacticalThemeManager
import com.google.android.material.button.MaterialButton
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    private val app = AppDriver(MainActivity::class.java)
    /**
     * A getter, so every use reads the activity's current detector again instead of keeping the
     * first one.
     */
    private val detector get() = app.activity.detector

    /**
     * These are reached statically, so their state outlives a test; without this a previous test's
     * acceptance, audit entries or display subscribers would change what the next test sees.
     */
    @Before
    fun cleanState() {
        MediaHub.reset()
        OperationalDisclaimerEngine.clearAuditLog()
        OperationalDisclaimerEngine.revokeDisclaimer()
    }

    @After
    fun tearDown() = app.stopAll()

    /**
     * Waits until port 1935 accepts a connection before launching ffmpeg, which would otherwise
     * fail to connect. The caller owns the returned process and destroys it in a finally block.
     */
    private fun startServiceAndPublish(seconds: Int): Process {
        app.click(R.id.btnToggleService)
        app.waitFor { runCatching { Socket("127.0.0.1", 1935).close() }.isSuccess }
        return publishTestPattern(seconds)
    }

    /**
     * cleanState revoked any acceptance, so clicking the AI button opens the disclaimer; the
     * message check makes sure it is that dialog and not another alert.
     */
    private fun disclaimerDialog(): AlertDialog {
        app.click(R.id.btnHudArMode)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(OperationalDisclaimerEngine.DISCLAIMER_LEGAL_TEXT, shadowOf(dialog).message)
        return dialog
    }

    private fun acceptDisclaimer() = disclaimerDialog().run {
        (findViewById<ViewGroup>(android.R.id.custom)!!.getChildAt(0) as EditText).setText("ALPHA-1")
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
    }

    /**
     * Feeds one 320x240 frame sized as YUV 4:2:0 (320*240*3/2 = 115200 bytes) and polls every 2 ms
     * until the frame index passes the one seen before, starting from 0 when there is no result
     * yet, so the returned result comes after this frame.
     */
    private fun feed(timestampMs: Long): AiFrameResult {
        val before = detector.latestResult.value?.frameIndex ?: 0
        detector.feedImageBuffer(ByteArray(320 * 240 * 3 / 2), 320, 240, timestampMs)
        app.waitFor(2) { (detector.latestResult.value?.frameIndex ?: 0) > before }
        return detector.latestResult.value!!
    }

    @Test
    fun previewDecodesTheIngestWhileTheServiceRuns() {
        val decoded = AtomicInteger()
        // A pass-through AVC decoder with 1 shl 19 (524288) byte buffers that counts each picture
        // it is handed.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 19, 1 shl 19) { input, output ->
            decoded.incrementAndGet()
            output.put(input)
        })
        val publisher = startServiceAndPublish(4)
        try {
            // Passes only after more than 10 decoded pictures and once the badge shows the
            // publisher's 320x240 size.
            app.waitFor { decoded.get() > 10 && app.text(R.id.tvVideoFpsBadge) == "Preview: 320x240 live" }
        } finally {
            publisher.destroy()
        }
        // A second toggle stops the service; the preview must turn off and the local_display
        // subscription must leave MediaHub.
        app.click(R.id.btnToggleService)
        app.waitFor { app.text(R.id.tvVideoFpsBadge) == "Preview off" && !MediaHub.hasSubscriber("local_display") }
    }

    @Test
    fun detectionNeedsTheOperatorsAcceptanceThenDrawsTracksOfTheLiveFrames() {
        // Declining leaves the detector stopped, and even a direct start throws
        // IllegalStateException, so the dialog cannot be bypassed.
        disclaimerDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle()
        assertFalse(detector.isRunning())
        assertThrows(IllegalStateException::class.java) { detector.start(CoroutineScope(Dispatchers.Default)) }
        assertEquals("AI detection off", app.text(R.id.btnHudArMode))

        acceptDisclaimer()
        assertTrue(detector.isRunning())
        val prefs = app.activity.getSharedPreferences("cyrinix_ai_disclaimer_prefs", 0)
        assertEquals("ALPHA-1", prefs.getString("operator_callsign", null))
        assertTrue(OperationalDisclaimerEngine.verifyAuditLogIntegrity().isValid)

        // Live frames from the publisher reach the detector; the wait needs at least three tracks
        // and the button label reporting detection on.
        val publisher = startServiceAndPublish(4)
        try {
            app.waitFor { (detector.latestResult.value?.tracks?.size ?: 0) >= 3 && app.text(R.id.btnHudArMode).startsWith("AI detection on: ") }
        } finally {
            publisher.destroy()
        }
        val overlay = app.activity.findViewById<TacticalDetectionOverlay>(R.id.arOverlayView)!!
        // Draws the overlay onto an offscreen bitmap; the shadow canvas records each drawText
        // call, so the labels can be read back.
        val canvas = Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888))
        overlay.draw(canvas)
        val drawn = shadowOf(canvas).run { (0 until textHistoryCount).map { getDrawnTextEvent(it).text } }
        val person = detector.latestResult.value!!.tracks.first { it.detectionClass == DetectionClass.PERSON }
        // Labels take the form class abbreviation, track id and confidence percent, and the tally
        // line starts with the per-class counts.
        assertTrue(drawn.toString(), "PSN #${person.trackId} 94%" in drawn && drawn.any { it.startsWith("PSN:1 | VEH:1") })

        app.click(R.id.btnHudArMode)
        assertFalse(detector.isRunning())
    }

    @Test
    fun aLostTrackComesBackConfirmedIntoAFenceWithAWalkingSpeed() {
        acceptDisclaimer()
        // The built-in engine's fire signature is seen 7 inferences in 10: it is missed at 7, 8, 9 and found at 10.
        var results = (1..6L).map { feed(it * 100) }
        // Frames are 100 ms apart (100 to 600 ms); six consecutive hits must leave the fire track
        // CONFIRMED.
        val fire = results.last().tracks.first { it.detectionClass == DetectionClass.FIRE_SMOKE }
        assertEquals(TrackState.CONFIRMED, fire.state)
        // The misses at 700, 800 and 900 ms turn it LOST while it keeps its track id.
        results = (7..9L).map { feed(it * 100) }
        assertEquals(TrackState.LOST, results.last().tracks.first { it.trackId == fire.trackId }.state)

        // Normalised coordinates: x from 0.8 to 0.95 and y from 0.25 to 0.45. The fence is added
        // while the track is lost, and the assertions below expect one alert naming this track and
        // fence when it is found again at 1000 ms.
        detector.addGeofence(GeofencePolygon(name = "Depot", points = listOf(
            TacticalPoint(0.8f, 0.25f), TacticalPoint(0.95f, 0.25f), TacticalPoint(0.95f, 0.45f), TacticalPoint(0.8f, 0.45f))))
        val refound = feed(1000)
        assertEquals(TrackState.CONFIRMED, refound.tracks.first { it.trackId == fire.trackId }.state)
        val alert = refound.activeAlerts.single()
        assertEquals(fire.trackId to "Depot", alert.trackId to alert.geofenceName)

        // Thirty more frames (1100 to 4000 ms) give the person track a speed, which must be a
        // walking pace between 0.8 and 2.0 m/s.
        val person = (11..40L).map { feed(it * 100) }.last().tracks.first { it.detectionClass == DetectionClass.PERSON }
        assertTrue("${person.velocityMps} m/s", person.velocityMps in 0.8f..2.0f)
    }

    @Test
    fun aHeadingAcrossNorthStaysNorthAndItsVectorTipTakesTheVectorColour() {
        OperationalDisclaimerEngine.acceptDisclaimer("ALPHA-1")
        // Up and a little left, then up and a little right: about 359° and then 1°.
        val centres = listOf(0.5f to 0.5f, 0.499f to 0.45f, 0.501f to 0.40f)
        // The engine picks a centre by timestamp (100 ms gives index 0, 200 gives 1, 300 gives 2)
        // and returns a 0.1-wide PERSON box around it with confidence 0.9.
        val own = TacticalObjectDetector(object : TacticalObjectDetector.InferenceEngine {
            override fun infer(buffer: ByteArray, width: Int, height: Int, timestampMs: Long) =
                centres[(timestampMs / 100 - 1).toInt()].let { (x, y) ->
                    listOf(TacticalObjectDetector.RawDetection(BoundingBox(x - 0.05f, y - 0.05f, x + 0.05f, y + 0.05f), DetectionClass.PERSON, 0.9f))
                }
        })
        own.start(CoroutineScope(Dispatchers.Default))
        // Waits for each frame's index before feeding the next, so the three positions are tracked
        // in order.
        for (t in 1..3L) {
            own.feedImageBuffer(ByteArray(1), 1, 1, t * 100)
            app.waitFor(20) { own.latestResult.value?.frameIndex == t }
        }
        own.stop()
        val result = own.latestResult.value!!
        val heading = result.tracks.single().headingDeg
        // Blending about 359° and 1° as plain numbers would give about 180°; the assertion
        // requires the heading to stay within 5° of north.
        assertTrue("$heading°", heading > 355f || heading < 5f)

        val overlay = app.activity.findViewById<TacticalDetectionOverlay>(R.id.arOverlayView)!!
        // With trails and tally off, the test takes the last line drawn as the vector and the
        // first circle drawn as its tip.
        overlay.setVisualPreferences(showTrails = false, showVectors = true, showTally = false)
        overlay.setFrameResult(result)
        val canvas = Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888))
        overlay.draw(canvas)
        val vector = shadowOf(canvas).run { getDrawnLine(linePaintHistoryCount - 1).paint.color }
        // Masking with 0xFFFFFF compares only RGB, so a tip drawn with a different alpha still
        // matches.
        assertEquals(vector and 0xFFFFFF, shadowOf(canvas).getDrawnCircle(0).paint.color and 0xFFFFFF)
    }

    @Test
    fun operatorCameraRunsACaptureSessionAndStops() {
        // Registers camera "0"; without the CAMERA permission the first click only reports that
        // the permission is needed.
        val cameras = app.activity.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        app.click(R.id.btnHudBodycam)
        assertEquals("Camera permission needed", app.text(R.id.badgeBodycamStatus))

        // Once the permission is granted, the same button starts a capture session, and its label
        // then offers to turn the camera off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        app.click(R.id.btnHudBodycam)
        app.waitFor { app.text(R.id.badgeBodycamStatus).startsWith("Camera STREAMING") }
        assertEquals("Operator camera off", app.text(R.id.btnHudBodycam))
        app.click(R.id.btnHudBodycam)
        app.waitFor { app.text(R.id.badgeBodycamStatus).startsWith("Camera CLOSED") }
    }

    @Test
    fun themeCycleRestylesButtonsAndCards() {
        val button = app.activity.findViewById<MaterialButton>(R.id.btnToggleService)!!
        val before = button.currentTextColor
        // The next theme wraps around: with three themes and the current ordinal at 2, (2 + 1) % 3
        // gives 0.
        val next = TacticalThemeManager.TacticalTheme.entries.let { it[(TacticalThemeManager.theme.ordinal + 1) % it.size] }
        app.click(R.id.btnHudTheme)
        val colors = TacticalThemeManager.getColorsFor(next)
        assertEquals("Theme: ${next.label}", app.text(R.id.btnHudTheme))
        // The text colour must change and match the new palette, as must the button stroke and the
        // card background.
        assertNotEquals(before, button.currentTextColor)
        assertEquals(colors.textPrimary, button.currentTextColor)
        assertEquals(colors.surfaceBorder, button.strokeColor!!.defaultColor)
        val card = app.activity.findViewById<View>(R.id.cardRtmp)!!.background as GradientDrawable
        assertEquals(colors.surfaceGlass, card.color!!.defaultColor)
    }
}
