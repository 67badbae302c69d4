/*
 * Checks the service that MainActivity's toggle starts, over real sockets. It covers RTMP port
 * 1935 and HTTP_PORT opening and closing, a connected publisher being dropped on stop, and a
 * published test pattern served as status JSON, an HTML page, raw Annex B H.264, a WebSocket and
 * HLS. It also covers the C2 page and feeds without a drone feed, token checks by query, bearer
 * header or cookie together with origin rules and rotation, and HEVC falling back to H.264. Every
 * test starts the service through startService, uses the returned token on its requests, and is
 * torn down by stopAll.
 */
package app.cyrinix.probe

import java.net.ConnectException
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeAppTest {
    private val app = AppDriver(MainActivity::class.java)
    private val http = ProbeService.HTTP_PORT
    private val startCode = byteArrayOf(0, 0, 0, 1)

    @After
    fun tearDown() = app.stopAll()

    /**
     * click idles the looper, which makes AppDriver create the started service, so the instance is
     * read right after the click.
     */
    private fun startService(): String {
        app.click(R.id.btnToggleService)
        return ProbeService.instance!!.sessionToken
    }

    /**
     * Only a refused connection counts as closed; any other socket error propagates and fails the
     * test.
     */
    private fun isOpen(port: Int) = try { Socket("127.0.0.1", port).close(); true } catch (_: ConnectException) { false }

    @Test
    fun toggleStartsAndStopsTheServiceAndItsPorts() {
        startService()
        app.waitFor { isOpen(1935) && isOpen(http) && app.text(R.id.tvServiceStatus) == "Service running" }

        app.click(R.id.btnToggleService)
        app.waitFor { !isOpen(1935) && !isOpen(http) && app.text(R.id.tvServiceStatus) == "Service stopped" }
    }

    @Test
    fun stoppingTheServiceClosesAConnectedPublisher() {
        startService()
        app.waitFor { isOpen(1935) }
        // A bare socket with no RTMP handshake; the snapshot's remote address ending in this
        // socket's local port identifies this connection as the publisher.
        Socket("127.0.0.1", 1935).use { publisher ->
            publisher.soTimeout = 5_000
            app.waitFor { ProbeService.instance!!.rtmpServer.getSnapshot().publisher.let { it.isConnected && it.remoteAddress.endsWith(":${publisher.localPort}") } }
            app.click(R.id.btnToggleService)
            // read returns -1 once the server closes the connection; the 5 s soTimeout turns a
            // hang into an exception instead of blocking.
            assertEquals(-1, publisher.getInputStream().read())
        }
    }

    @Test
    fun publishShowsOnScreenAndStatusAndIsServedAsAnnexBWebSocketAndHls() {
        val token = startService()
        app.waitFor { isOpen(1935) }
        val publisher = publishTestPattern(4)
        try {
            app.waitFor { app.text(R.id.tvResolution) == "Size: 320x240" }
            assertTrue(app.text(R.id.tvPublisherStatus).contains("127.0.0.1"))
            val status = JSONObject(String(get(http, "/api/status?token=$token").body))
            assertTrue(status.getBoolean("isPublishing"))
            assertEquals(320, status.getInt("width"))
            assertTrue(status.getLong("totalFrames") > 0)

            val page = get(http, "/?token=$token")
            assertTrue(page.headers["set-cookie"]!!.startsWith("cyrinix_session=$token"))
            assertTrue(String(page.body).contains("/jmuxer.min.js"))
            assertTrue(String(get(http, "/jmuxer.min.js", "Cookie: cyrinix_session=$token").body).contains("JMuxer"))

            // In IDR mode the body begins with the Annex B start code 00 00 00 01, and the NAL
            // header's low five bits equal 7, an SPS.
            val raw = get(http, "/api/stream.h264?token=$token&mode=idr", maxBody = 4096)
            assertEquals("tactical_idr", raw.headers["x-delivery-mode"])
            assertArrayEquals(startCode, raw.body.copyOf(4))
            assertEquals(7, raw.body[4].toInt() and 0x1F)

            // The expected accept value is the WebSocket handshake's base64 SHA-1 of this key plus
            // the protocol GUID; 0x82 in the first frame byte means FIN set and a binary opcode.
            val ws = rawRequest(http, "GET /ws?token=$token HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n", maxBody = 64)
            assertEquals(101, ws.status)
            assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", ws.headers["sec-websocket-accept"])
            assertEquals(0x82, ws.body[0].toInt() and 0xFF)

            // Polls until the playlist lists a segment; MPEG-TS packets are 188 bytes long and
            // start with the sync byte 0x47.
            app.waitFor { String(get(http, "/api/stream.m3u8?token=$token").body).contains("/api/segment_") }
            val playlist = String(get(http, "/api/stream.m3u8?token=$token").body)
            val segment = get(http, playlist.lines().first { it.startsWith("/api/segment_") } + "?token=$token")
            assertEquals(200, segment.status)
            assertEquals(0x47, segment.body[0].toInt())
            assertEquals(0, segment.body.size % 188)
        } finally {
            publisher.destroy()
        }
    }

    @Test
    fun c2PageAndFeedsAnswerWithoutADroneFeed() {
        val token = startService()
        app.waitFor { isOpen(http) }
        assertTrue(String(get(http, "/c2?token=$token").body).contains("/c2.js"))
        assertEquals(200, get(http, "/c2.css?token=$token").status)
        assertTrue(String(get(http, "/c2.js?token=$token").body).contains("/api/c2/targets"))
        assertEquals("none", JSONObject(String(get(http, "/api/c2/telemetry?token=$token").body)).getString("source"))
        assertEquals(0, JSONArray(String(get(http, "/api/c2/targets?token=$token").body)).length())
    }

    @Test
    fun accessNeedsTokenFromAnAllowedOriginAndRotationRefusesTheOldToken() {
        val token = startService()
        app.waitFor { isOpen(http) }
        // A request with no token gets 401 with a Bearer challenge; a header or cookie token is
        // accepted, and a valid token from a disallowed origin gets 403.
        val noToken = get(http, "/api/status")
        assertEquals(401, noToken.status)
        assertEquals("Bearer", noToken.headers["www-authenticate"])
        assertEquals(200, get(http, "/api/status", "Authorization: Bearer $token").status)
        assertEquals(200, get(http, "/api/status", "Cookie: cyrinix_session=$token").status)
        assertEquals(403, get(http, "/api/status?token=$token", "Origin: http://evil.example").status)

        // A preflight from an allowed origin gets 204 with that origin echoed back, while one from
        // a disallowed origin gets 403.
        val preflight = rawRequest(http, "OPTIONS /api/status HTTP/1.1\r\nHost: 127.0.0.1:$http\r\nOrigin: http://localhost:3000\r\n\r\n")
        assertEquals(204, preflight.status)
        assertEquals("http://localhost:3000", preflight.headers["access-control-allow-origin"])
        assertEquals(403, rawRequest(http, "OPTIONS /api/status HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: http://evil.example\r\n\r\n").status)

        // Rotation replaces the token in the shown endpoints, and the old token is refused from
        // then on.
        app.click(R.id.btnRotateToken)
        val rotated = ProbeService.instance!!.sessionToken
        assertTrue(app.text(R.id.tvWebEndpoints).endsWith("?token=$rotated"))
        assertEquals(401, get(http, "/api/status?token=$token").status)
        assertEquals(200, get(http, "/api/status?token=$rotated").status)
    }

    @Test
    fun hevcRequestFallsBackToH264WithoutAHardwareEncoder() {
        val token = startService()
        app.waitFor { isOpen(http) }
        // maxBody 0 reads only the status line and headers; with no hardware HEVC encoder
        // registered, the codec header falls back to h264.
        val response = get(http, "/api/stream?codec=hevc&token=$token", maxBody = 0)
        assertEquals(200, response.status)
        assertEquals("h264", response.headers["x-stream-codec"])
    }
}
