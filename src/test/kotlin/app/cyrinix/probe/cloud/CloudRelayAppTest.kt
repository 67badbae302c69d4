/*
 * Drives MainActivity under Robolectric to start the streaming service, enter a cloud URL in a
 * dialog, and relay a published test pattern to an nginx-rtmp server behind TLS. The server is
 * started and stopped once per class by shell scripts, and its /stat page on port 19080 shows what
 * it received. A second test uses a port with another certificate and expects the handshake to be
 * refused. The last test runs CloudRelayWorker against a bare local socket to inspect the raw
 * publish bytes.
 */
package app.cyrinix.probe.cloud

import android.app.AlertDialog
import android.widget.EditText
import app.cyrinix.probe.AppDriver
import app.cyrinix.probe.MainActivity
import app.cyrinix.probe.R
import app.cyrinix.probe.get
import app.cyrinix.probe.publishTestPattern
import app.cyrinix.probe.rtmp.RtmpAmf0
import java.io.DataInputStream
import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The cloud relay through the screen, against the stand-in cloud server of stubs/cloud (nginx-rtmp behind TLS on 19360). */
@RunWith(RobolectricTestRunner::class)
class CloudRelayAppTest {
    companion object {
        /**
         * A script must exit 0, or the whole class fails. Output goes to target/cloud-standin.log.
         */
        private fun standIn(script: String) = assertEquals(0, ProcessBuilder("bash", "stubs/cloud/$script")
            .redirectErrorStream(true).redirectOutput(File("target/cloud-standin.log")).start().waitFor())

        @BeforeClass @JvmStatic fun startStandIn() = standIn("start.sh")

        @AfterClass @JvmStatic fun stopStandIn() = standIn("stop.sh")
    }

    private val app = AppDriver(MainActivity::class.java)

    @After
    fun tearDown() = app.stopAll()

    /**
     * Only a refused connection counts as closed; any other I/O error propagates.
     */
    private fun isOpen(port: Int) = try { Socket("127.0.0.1", port).close(); true } catch (_: ConnectException) { false }

    private fun startService() {
        app.click(R.id.btnToggleService)
        // The service counts as started once something listens on 1935, the RTMP port.
        app.waitFor { isOpen(1935) }
    }

    // The relay's hidden strings make it use TLS whenever it has a socket factory and take a URL path whole as the
    // app name, so the URL names no path: app "live", key "test".
    private fun startRelay(url: String) {
        // The cloud dialog's content view is a plain EditText; positive confirms. The URL shown
        // afterwards proves it was stored before the relay is toggled.
        app.click(R.id.btnConfigCloud)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).run {
            (shadowOf(this).view as EditText).setText(url)
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        app.idle()
        assertEquals(url, app.text(R.id.tvCloudServerUrl))
        app.click(R.id.btnToggleCloud)
    }

    @Test
    fun publishIsRelayedOverPinnedTlsToTheStandIn() {
        startService()
        val publisher = publishTestPattern(30)
        try {
            // Waits until the service reports the 320x240 pattern before starting the relay.
            app.waitFor { app.text(R.id.tvResolution) == "Size: 320x240" }
            startRelay("rtmps://localhost:19360")
            app.waitFor { app.text(R.id.tvCloudStatus) == "Connected to rtmps://localhost:19360" }
            // The empty default for substringAfter gives "" while the stream named test is absent,
            // so the wait retries instead of matching some other stream.
            app.waitFor { String(get(19080, "/stat").body).substringAfter("<name>test</name>", "").contains("<width>320</width>") }
            val stream = String(get(19080, "/stat").body).substringAfter("<name>test</name>").substringBefore("</stream>")
            assertTrue(stream, stream.contains("<codec>H264</codec>") && stream.contains("<height>240</height>") && stream.contains("<publishing/>"))
            // The bitrate text reads "<n> kbps, <m> bytes sent"; more than 10 000 bytes must be
            // relayed.
            app.waitFor { app.text(R.id.tvCloudBitrate).substringAfter("kbps, ").substringBefore(" bytes").toLong() > 10_000 }

            app.click(R.id.btnToggleCloud)
            assertEquals("Relay off", app.text(R.id.tvCloudStatus))
        } finally {
            // The publisher process is killed even when a wait fails.
            publisher.destroy()
        }
    }

    @Test
    fun aServerCertificateOtherThanThePinnedOneIsRefused() {
        startService()
        startRelay("rtmps://localhost:19361")
        app.waitFor { app.text(R.id.tvCloudStatus).contains("SSLHandshakeException") }
        // A refused handshake leaves both counters at zero.
        assertEquals("0 kbps, 0 bytes sent", app.text(R.id.tvCloudBitrate))
        app.click(R.id.btnToggleCloud)
        assertEquals("Relay off", app.text(R.id.tvCloudStatus))
    }

    @Test
    fun publishIsSentOnTheCreatedStream() {
        val worker = CloudRelayWorker()
        // Binds to an ephemeral loopback port with a backlog of 1, enough for the one relay
        // connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            worker.start(CoroutineScope(Dispatchers.IO), "rtmp://127.0.0.1:${server.localPort}")
            server.accept().use { s ->
                s.soTimeout = 10_000
                val input = DataInputStream(s.getInputStream())
                // Reads C0+C1 (1 + 1536 = 1537 bytes) and answers with zeroed S0+S1+S2 (1 + 1536 +
                // 1536 = 3073), which completes the RTMP handshake.
                input.readFully(ByteArray(1537))
                s.getOutputStream().write(ByteArray(3073))
                val publish = RtmpAmf0.encodeString("publish")
                var sent = ByteArray(0)
                // Reads byte by byte until the last bytes equal the AMF0-encoded "publish" string.
                while (sent.size < publish.size || !sent.copyOfRange(sent.size - publish.size, sent.size).contentEquals(publish)) sent += input.readByte()
                // The message stream id is the last field of the fmt-0 header before the payload.
                assertEquals(listOf<Byte>(1, 0, 0, 0), sent.copyOfRange(sent.size - publish.size - 4, sent.size - publish.size).toList())
            }
        }
        worker.stop()
    }
}
