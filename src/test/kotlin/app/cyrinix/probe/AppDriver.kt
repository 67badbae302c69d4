package app.cyrinix.probe

import android.app.Activity
import android.app.Service
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app the way Android would inside Robolectric: clicks views, idles the main looper, and
 * creates or destroys the services that the app starts or stops.
 */
class AppDriver<A : Activity>(activityClass: Class<A>) {
    private val controller = Robolectric.buildActivity(activityClass).setup()
    val activity: A = controller.get()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val surfaces = mutableSetOf<SurfaceView>()

    fun click(id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        idle()
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id)!!.text.toString()

    /** Idles the app, [stepMs] at a time, until [condition] holds; fails after 30 s. */
    fun waitFor(stepMs: Long = 200, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            idle(stepMs)
            Thread.sleep(stepMs)
        }
    }

    /** Runs what is due on the main looper, advancing its clock, and hands on service starts and stops. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        shadowOf(Looper.getMainLooper()).idle()
        createSurfaces(activity.window.decorView)
    }

    /** Robolectric's SurfaceViews never get a surface: each shown one gets one, as on a device. */
    private fun createSurfaces(view: View) {
        if (view is ViewGroup) (0 until view.childCount).forEach { createSurfaces(view.getChildAt(it)) }
        if (view !is SurfaceView || !view.isShown || !surfaces.add(view)) return
        createSurface(view)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun stopAll() {
        services.values.forEach { it.destroy() }
        services.clear()
        controller.pause().stop().destroy()
    }
}

/** An HTTP exchange over a plain socket: status line, headers, and up to [maxBody] body bytes. */
class RawResponse(val status: Int, val headers: Map<String, String>, val body: ByteArray)

fun rawRequest(port: Int, request: String, maxBody: Int = 1 shl 20, timeoutMs: Int = 5000): RawResponse =
    Socket("127.0.0.1", port).use { socket ->
        socket.soTimeout = timeoutMs
        socket.getOutputStream().write(request.toByteArray())
        val input = socket.getInputStream()
        val head = ByteArrayOutputStream()
        while (!head.toString().endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) break
            head.write(b)
        }
        val lines = head.toString().trimEnd().split("\r\n")
        val headers = lines.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        val body = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        try {
            while (body.size() < maxBody) {
                val n = input.read(buf, 0, minOf(buf.size, maxBody - body.size()))
                if (n < 0) break
                body.write(buf, 0, n)
            }
        } catch (_: java.net.SocketTimeoutException) {}
        RawResponse(lines[0].split(" ")[1].toInt(), headers, body.toByteArray())
    }

fun get(port: Int, path: String, vararg headers: String, maxBody: Int = 1 shl 20): RawResponse =
    rawRequest(port, "GET $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n" + headers.joinToString("") { "$it\r\n" } + "\r\n", maxBody)

/** Publishes a moving test pattern, H.264 in FLV, with Debian's ffmpeg, as a phone's publisher would. */
fun publishTestPattern(seconds: Int, url: String = "rtmp://127.0.0.1:1935/live/test"): Process =
    ProcessBuilder(
        "ffmpeg", "-hide_banner", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15",
        "-t", seconds.toString(), "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency", "-g", "15",
        "-pix_fmt", "yuv420p", "-f", "flv", url
    ).redirectErrorStream(true).redirectOutput(File("target/ffmpeg-publish.log")).start()

/** Robolectric's SurfaceView gets no surface: hands one to its callbacks, as the window would when it is shown. */
fun createSurface(view: SurfaceView) {
    val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
        val s = Surface(SurfaceTexture(0))
        override fun getSurface() = s
    }
    shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
}
