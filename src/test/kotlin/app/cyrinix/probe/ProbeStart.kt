package app.cyrinix.probe

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec

/**
 * The app's start (not a test; run it by name, see README): MainActivity is launched in Robolectric,
 * its host, the service is started from the screen, and the probe serves on real ports for
 * -Dprobe.seconds. The screen's text is printed when it changes, at most every 5 s. Lines appended to the file
 * -Dprobe.commands (default target/probe-commands) act on the screen: "click <viewId>" clicks a
 * view; "dialog <text>" types the text into the open dialog and confirms it; "view <uri>" opens the activity
 * that a VIEW intent of the link resolves to (e.g. ClientViewerActivity), gives it a surface and prints its
 * screen too; "grant <permission>" grants the app that permission, as the system's dialog does on a phone (e.g.
 * "grant android.permission.CAMERA"). Robolectric's MediaCodec stands in for the device's AVC decoder (pass-through,
 * frame-sized buffers), and one camera, "0", is registered with its camera service.
 */
@RunWith(RobolectricTestRunner::class)
class ProbeStart {
    @Test
    fun run() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 19, 1 shl 19) { input, output -> output.put(input) })
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val app = AppDriver(MainActivity::class.java)
        var viewer: ActivityController<out Activity>? = null
        app.click(R.id.btnToggleService)
        val commands = File(System.getProperty("probe.commands", "target/probe-commands")).apply { writeText("") }
        val deadline = System.currentTimeMillis() + System.getProperty("probe.seconds", "600").toLong() * 1000
        var done = 0
        var shown = ""
        var nextPrint = 0L
        while (System.currentTimeMillis() < deadline) {
            app.idle(500)
            Thread.sleep(500)
            val lines = commands.readLines()
            lines.drop(done).forEach { line ->
                val (verb, arg) = line.trim().split(" ", limit = 2) + ""
                when (verb) {
                    "click" -> app.click(app.activity.resources.getIdentifier(arg, "id", app.activity.packageName))
                    "dialog" -> (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).run {
                        views(window!!.decorView).filterIsInstance<EditText>().first().setText(arg)
                        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                    }
                    "grant" -> shadowOf(app.activity.application).grantPermissions(arg)
                    "view" -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(arg))
                        val name = app.activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name
                        viewer?.pause()?.stop()?.destroy()
                        @Suppress("UNCHECKED_CAST")
                        viewer = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
                        views(viewer!!.get().window.decorView).filterIsInstance<SurfaceView>().forEach(::createSurface)
                    }
                }
                app.idle()
            }
            done = lines.size
            val screen = listOfNotNull(app.activity, viewer?.get()).joinToString("\n---- ${viewer?.get()?.title} ----\n") { a ->
                views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }.joinToString("\n")
            }
            if (screen != shown && System.currentTimeMillis() >= nextPrint) {
                println("---- screen ----\n$screen")
                shown = screen
                nextPrint = System.currentTimeMillis() + 5000
            }
        }
        viewer?.pause()?.stop()?.destroy()
        app.stopAll()
    }

    private fun views(view: View): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }
}
