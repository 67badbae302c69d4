/*
 * Serves a small HTTP/1.1 and WebSocket front end over plain sockets. start() runs an accept loop
 * on the IO dispatcher and launches one coroutine per connection, and stop() closes the listener
 * and every tracked connection. Each connection carries one request: handleClient reads the
 * request line and headers, then routes by path to bundled web assets, JSON built from the
 * injected providers, HLS playlist and segments, or long-lived H.264/HEVC streams fed by MediaHub
 * subscriptions. The accepted Origin is kept in a ThreadLocal so response writers can echo it
 * through corsHeaders(). A per-connection viewer id ties the socket map to the MediaHub
 * subscription that the handler's finally releases.
 */
package app.cyrinix.probe.server

import android.content.Context

import app.cyrinix.probe.rtmp.ProbeSnapshot

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * snapshotProvider, telemetryProvider and targetsProvider are called fresh on each matching
 * request, so the two var providers can be swapped after start() and take effect on the next
 * request. sessionTokenProvider is also read per request; while it returns an empty string, no
 * request can authenticate, and a non-preflight request that passes the origin check gets 401.
 */
class LocalHttpServer(
    private val context: Context,
    val port: Int = 8080,
    private val snapshotProvider: () -> ProbeSnapshot,
    var telemetryProvider: (() -> app.cyrinix.probe.telemetry.DroneTelemetrySnapshot?)? = null,
    var targetsProvider: (() -> List<Any>)? = null,
    private val sessionTokenProvider: () -> String = { "" }
) {
    // Guards start() and stop(). It is set before the socket is bound and cleared by the first
    // stop() through getAndSet, so later stop() calls return early.
    private val isRunning = AtomicBoolean(false)
    // Accepted Origin of the request being handled on this thread, or null when it is absent or
    // blank. handleClient removes it in finally so a pooled IO thread does not carry it to the
    // next connection.
    private val requestOrigin = ThreadLocal<String?>()
    private var serverJob: Job? = null
    // Assigned inside the coroutine after bind. Closing it from stop() makes the blocked accept()
    // throw, which ends the loop.
    private var serverSocket: ServerSocket? = null
    // Keyed by viewer id. Entries are added when handleClient starts and removed in its finally,
    // so the map also holds short asset and JSON requests still in flight, not just video viewers.
    private val activeSockets = ConcurrentHashMap<String, Socket>()

    fun isRunning(): Boolean = isRunning.get()
    fun getActiveSocketCount(): Int = activeSockets.size

    // Synchronized with stop(), so a check-and-launch cannot interleave with a shutdown. A second
    // start() while running does nothing.
    @Synchronized
    fun start(scope: CoroutineScope) {
        // The flag is set before binding. If bind fails, for example because the port is taken,
        // the exception lands in the catch and the finally calls stop(), which clears the flag so
        // a later start() can retry.
        if (isRunning.get()) return
        isRunning.set(true)
        serverJob = scope.launch(Dispatchers.IO) {
            try {
                val serverSocket = ServerSocket()
                // Set before bind so a restart can rebind the port while the previous socket still
                // lingers in TIME_WAIT.
                serverSocket.reuseAddress = true
                // Binds on all IPv4 interfaces, so clients on the local network can connect, not
                // only this device.
                serverSocket.bind(java.net.InetSocketAddress("0.0.0.0", port))
                this@LocalHttpServer.serverSocket = serverSocket
                
                // Cancelling the job alone does not unblock a thread waiting in accept(). That is
                // why stop() also closes the socket, which breaks the loop through an exception.
                while (isActive && !serverSocket.isClosed) {
                    val socket = serverSocket.accept()
                    try {
                        // Socket tuning is best effort: a failure is ignored and the client is
                        // still served. Disabling Nagle sends small stream writes without waiting
                        // to coalesce them.
                        socket.tcpNoDelay = true
                        socket.sendBufferSize = 65536
                        socket.receiveBufferSize = 65536
                    } catch (_: Exception) {}
                    // Runs as a child of the server job, so cancelling serverJob also cancels
                    // handlers still running. A long stream in one child does not hold up
                    // accept().
                    launch {
                        handleClient(socket)
                    }
                }
            } catch (e: Exception) {
                // Server stopped
            } finally {
                // When accept() throws, or the loop ends, this resets isRunning and closes every
                // viewer socket so start() can be called again. A loop that stop() ended leaves
                // alone a server started since.
                synchronized(this@LocalHttpServer) { if (serverJob === coroutineContext[Job]) stop() }
            }
        }
    }

    // Also called from the accept loop's finally. getAndSet lets only the first caller proceed, so
    // repeated calls are harmless.
    @Synchronized
    fun stop() {
        if (!isRunning.getAndSet(false)) return
        try {
            serverSocket?.close()
        } catch (_: Exception) {}
        serverSocket = null
        
        // Disconnect all active sockets/viewers
        activeSockets.values.forEach { socket ->
            try { socket.close() } catch (_: Exception) {}
        }
        // Closing each viewer socket makes blocked reads and writes in its handler throw, ending
        // its stream loop. The handler's own finally later removes an entry that clear() already
        // dropped, which ConcurrentHashMap treats as a no-op.
        activeSockets.clear()
        
        serverJob?.cancel()
        serverJob = null
    }

    // Handles exactly one request and then closes the socket. Any failure, including a read
    // timeout, is swallowed by the outer catch, so a broken client affects only its own coroutine.
    private suspend fun handleClient(socket: Socket) = withContext(Dispatchers.IO) {
        // Example id: "viewer_" plus the first 8 characters of a random UUID, such as
        // viewer_3f2a9c1b. The same id keys activeSockets and the MediaHub subscriptions, so the
        // finally below can release both.
        val viewerId = "viewer_${UUID.randomUUID().toString().take(8)}"
        activeSockets[viewerId] = socket
        try {
            // A client that connects but sends nothing, or stalls mid-headers, makes readLine()
            // throw SocketTimeoutException after 10 seconds, which ends the handler. Live streams
            // reset this to 0, meaning no timeout.
            try { socket.soTimeout = 10_000 } catch (_: Exception) {}
            // Only the request line and headers are read from this reader; no request body is
            // consumed on any route.
            val input = BufferedReader(InputStreamReader(socket.getInputStream()))
            val output = BufferedOutputStream(socket.getOutputStream(), 65536)

            // If the peer closes before sending a line, nothing is written and the finally closes
            // the socket.
            val requestLine = input.readLine() ?: return@withContext
            // Example: "GET /api/status?token=abc HTTP/1.1" gives method GET and target
            // /api/status?token=abc. A line with fewer than two space-separated parts gets no
            // response at all.
            val parts = requestLine.split(" ")
            if (parts.size >= 2) {
                val method = parts[0]
                val fullUri = parts[1]
                val path = fullUri.substringBefore("?")
                // A target without "?" gives an empty query and so an empty map. With "?",
                // everything after the first "?" is query, so /a?x=1?y=2 yields key x with value
                // "1?y=2".
                val queryStr = fullUri.substringAfter("?", "")
                val queryParams = parseQueryParams(queryStr)

                val headers = mutableMapOf<String, String>()
                var headerLine = input.readLine()
                // Headers end at the first empty line or at end of stream. Names are lowercased
                // for lookup and values are trimmed. A repeated header keeps its last value, and
                // lines with no colon, or with a colon in the first position, are skipped.
                while (!headerLine.isNullOrEmpty()) {
                    val colonIdx = headerLine.indexOf(':')
                    if (colonIdx > 0) {
                        val key = headerLine.substring(0, colonIdx).trim().lowercase()
                        val value = headerLine.substring(colonIdx + 1).trim()
                        headers[key] = value
                    }
                    headerLine = input.readLine()
                }

                val origin = headers["origin"]
                val host = headers["host"]

                // CORS Preflight (OPTIONS)
                if (method == "OPTIONS") {
                    // The preflight is answered before authentication because browsers send it
                    // without credentials. An allowed origin gets 204 with CORS headers; any other
                    // origin gets 403.
                    if (isAllowedOrigin(origin, host)) {
                        sendCorsResponse(output, origin, host)
                    } else {
                        sendError(output, 403, "Forbidden")
                    }
                    return@withContext
                }

                // Authentication check
                val suppliedToken = queryParams["token"] ?: bearerToken(headers["authorization"])
                // The token is taken from the token query parameter first, then from an
                // Authorization Bearer value. The session cookie is compared separately, so a
                // wrong query token still authenticates when the cookie holds the right one.
                val suppliedCookie = parseCookie(headers["cookie"], SESSION_COOKIE)
                val expectedToken = sessionTokenProvider()
                // Checking isNotEmpty() first means an empty expected token rejects the request,
                // even when the client supplies an empty token or cookie.
                val authenticated = expectedToken.isNotEmpty() &&
                    (expectedToken.constantTimeEquals(suppliedToken) ||
                        expectedToken.constantTimeEquals(suppliedCookie))
                val originAccepted = isAllowedOrigin(origin, host)

                // The origin is checked before the authentication result is acted on, so a foreign
                // origin gets 403 even with a valid token, and 401 goes only to accepted origins.
                // Neither response carries CORS headers, because sendError does not add them.
                if (!originAccepted) {
                    sendError(output, 403, "Forbidden")
                    return@withContext
                }

                // Recorded only after the origin passed. A missing or blank origin is stored as
                // null, and responses then carry no CORS headers.
                requestOrigin.set(origin?.takeIf { it.isNotBlank() && it != "null" })

                if (!authenticated) {
                    sendUnauthorized(output)
                    return@withContext
                }
                
                // WebSocket Upgrade
                val upgradeHeader = headers["upgrade"]
                // A request counts as an upgrade either by its Upgrade header on any path or by
                // the /ws and /api/ws paths. Without Sec-WebSocket-Key it gets 404 instead of a
                // handshake.
                val isWebSocketUpgrade = (upgradeHeader?.equals("websocket", ignoreCase = true) == true) || 
                                         path == "/ws" || path == "/api/ws"
                if (isWebSocketUpgrade) {
                    val wsKey = headers["sec-websocket-key"]
                    if (wsKey != null) {
                        handleWebSocketUpgrade(output, wsKey, queryParams, viewerId)
                    } else {
                        send404(output)
                    }
                    return@withContext
                }

                // Routes: serve static files from assets
                if (path == "/" || path == "/index.html") {
                    // When the request carried a token in the query or a Bearer header, the page
                    // response also sets the session cookie, so the page's later asset and API
                    // requests authenticate through the cookie. A request authenticated only by
                    // cookie gets no new cookie.
                    serveAssetHtml(output, "web/index.html", suppliedToken != null)
                    return@withContext
                }

                if (path == "/c2" || path == "/c2.html") {
                    serveAssetHtml(output, "web/c2.html", suppliedToken != null)
                    return@withContext
                }

                if (path == "/c2.css") {
                    serveAssetCss(output, "web/c2.css")
                    return@withContext
                }

                if (path == "/c2.js") {
                    serveAssetJs(output, "web/c2.js")
                    return@withContext
                }

                if (path == "/jmuxer.min.js") {
                    serveAssetJs(output, "web/jmuxer.min.js")
                    return@withContext
                }

                if (path == "/api/status") {
                    serveStatusJson(output)
                    return@withContext
                }

                if (path == "/api/c2/telemetry") {
                    serveC2TelemetryJson(output)
                    return@withContext
                }

                if (path == "/api/c2/targets") {
                    serveC2TargetsJson(output)
                    return@withContext
                }

                if (path == "/api/stream.m3u8" || path == "/live.m3u8" || path == "/stream.m3u8") {
                    serveHlsPlaylist(output)
                    return@withContext
                }

                if (path.startsWith("/api/segment_") && path.endsWith(".ts")) {
                    // Example: /api/segment_42.ts gives "42" and sequence 42. A non-numeric part,
                    // as in /api/segment_ab.ts, becomes -1, which is passed to the muxer lookup
                    // like any other number.
                    val segNumStr = path.substringAfter("/api/segment_").substringBefore(".ts")
                    val segmentSeq = segNumStr.toLongOrNull() ?: -1L
                    serveHlsSegment(output, segmentSeq)
                    return@withContext
                }

                // These five paths open a long-lived stream; any other unmatched path falls
                // through to 404.
                val isLiveRequest = path == "/api/operator/stream" || 
                                    path == "/live/operator-01" ||
                                    path == "/api/stream.mp4" || 
                                    path == "/api/stream.h264" || 
                                    path == "/api/stream"
                if (isLiveRequest) {
                    // Remove read timeout so the long-running streaming socket doesn't drop
                    try { socket.soTimeout = 0 } catch (_: Exception) {}

                    // Determine stream channel
                    val channel = when {
                        // Example: /api/stream?channel=operator selects /live/operator-01, as the
                        // two operator paths do regardless of the query. Any other live path or
                        // channel value falls back to /live/test.
                        path == "/api/operator/stream" || path == "/live/operator-01" -> "/live/operator-01"
                        queryParams["channel"] == "operator" -> "/live/operator-01"
                        else -> "/live/test"
                    }
                    
                    // Determine codec and delivery mode
                    val requestedCodec = queryParams["codec"]?.lowercase() ?: "h264"
                    val modeParam = queryParams["mode"]?.lowercase() ?: "full"
                    // Mode is lowercased, so ?mode=IDR works. "idr" and "tactical" both map to
                    // TACTICAL_IDR, "auto" maps to AUTO, and a missing or unknown mode maps to
                    // FULL.
                    val requestedDeliveryMode = when (modeParam) {
                        "idr" -> app.cyrinix.probe.media.MediaHub.DeliveryMode.TACTICAL_IDR
                        "tactical" -> app.cyrinix.probe.media.MediaHub.DeliveryMode.TACTICAL_IDR
                        "auto" -> app.cyrinix.probe.media.MediaHub.DeliveryMode.AUTO
                        else -> app.cyrinix.probe.media.MediaHub.DeliveryMode.FULL
                    }

                    // HEVC is served only when the hardware probe reports an HEVC encoder, and
                    // that path ignores channel and delivery mode. Otherwise, and for any codec
                    // other than hevc or h265, the H.264 stream is sent with X-Stream-Codec h264,
                    // so a client that asked for HEVC can see the substitution in the header.
                    if (requestedCodec == "hevc" || requestedCodec == "h265") {
                        val caps = app.cyrinix.probe.media.HardwareCodecProbe.capabilities
                        if (caps.hasHardwareHevcEncoder) {
                            serveHevcRawStream(output, viewerId)
                        } else {
                            serveH264RawStream(output, viewerId, requestedDeliveryMode, "h264", channel)
                        }
                    } else {
                        serveH264RawStream(output, viewerId, requestedDeliveryMode, "h264", channel)
                    }
                    return@withContext
                }

                send404(output)
            }
        } catch (e: Exception) {
            // Ignore per-client error
        } finally {
            // Runs for every request, including asset and JSON ones. It clears this thread's
            // origin, drops the socket from the map and calls both MediaHub unsubscribe methods
            // with the viewer id before closing the socket.
            requestOrigin.remove()
            activeSockets.remove(viewerId)
            // Unsubscribe this client from MediaHub when the connection is completely closed
            app.cyrinix.probe.media.MediaHub.unsubscribe(viewerId)
            app.cyrinix.probe.media.MediaHub.unsubscribeHevc(viewerId)
            try { socket.close() } catch (_: Exception) {}
        }
    }

    // Example: "token=a%20b&mode=idr&flag" gives token="a b", mode="idr", flag="". "k=a=b" keeps
    // "a=b" as the value because of limit 2. A repeated key keeps its last value through toMap(),
    // and a pair with a malformed escape such as "%zz" throws IllegalArgumentException and is
    // dropped.
    private fun parseQueryParams(queryStr: String): Map<String, String> {
        if (queryStr.isEmpty()) return emptyMap()
        return queryStr.split("&").mapNotNull {
            val pair = it.split("=", limit = 2)
            if (pair.isNotEmpty()) {
                try {
                    URLDecoder.decode(pair[0], StandardCharsets.UTF_8.name()) to
                    (if (pair.size > 1) URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name()) else "")
                } catch (_: IllegalArgumentException) { null }
            } else null
        }.toMap()
    }

    /** Answers a CORS preflight request, echoing the origin only when it is allowed. */
    private fun sendCorsResponse(output: OutputStream, origin: String?, host: String?) {
        // The caller has already checked the origin. When no Origin header was sent, the
        // Allow-Origin line is omitted, while Vary: Origin is always written so caches keep
        // per-origin answers apart.
        val grantedOrigin = origin?.takeIf { isAllowedOrigin(it, host) }
        val originLine = grantedOrigin?.let {
            "Access-Control-Allow-Origin: $it\r\n"
        }.orEmpty()
        val response = "HTTP/1.1 204 No Content\r\n" +
            originLine +
            "Vary: Origin\r\n" +
            "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: Content-Type, Accept-Video-Codec, Authorization\r\n" +
            "Access-Control-Allow-Credentials: true\r\n\r\n"
        output.write(response.toByteArray(StandardCharsets.UTF_8))
        output.flush()
    }

    // Returns an empty string when requestOrigin is unset on this thread. Otherwise it echoes the
    // exact accepted origin with credentials allowed, because a wildcard origin cannot be combined
    // with credentials.
    private fun corsHeaders(): String =
        requestOrigin.get()?.let {
            "Access-Control-Allow-Origin: $it\r\n" +
                "Access-Control-Allow-Credentials: true\r\n" +
                "Vary: Origin\r\n"
        }.orEmpty()

    private fun serveAssetCss(output: OutputStream, assetPath: String) {
        try {
            // The asset is read whole so Content-Length is exact. A missing asset or any read
            // failure gives 404, and the response may be cached for an hour.
            val bytes = context.assets.open(assetPath).use { it.readBytes() }
            val header = "HTTP/1.1 200 OK\r\n" +
                    corsHeaders() +
                    "Content-Type: text/css; charset=utf-8\r\n" +
                    "Content-Length: ${bytes.size}\r\n" +
                    "Cache-Control: max-age=3600\r\n" +
                    "Connection: close\r\n\r\n"
            output.write(header.toByteArray(StandardCharsets.UTF_8))
            output.write(bytes)
            output.flush()
        } catch (_: Exception) {
            send404(output)
        }
    }

    private fun serveAssetJs(output: OutputStream, assetPath: String) {
        try {
            // Same flow as serveAssetCss; only the Content-Type differs.
            val bytes = context.assets.open(assetPath).use { it.readBytes() }
            val header = "HTTP/1.1 200 OK\r\n" +
                    corsHeaders() +
                    "Content-Type: application/javascript; charset=utf-8\r\n" +
                    "Content-Length: ${bytes.size}\r\n" +
                    "Cache-Control: max-age=3600\r\n" +
                    "Connection: close\r\n\r\n"
            output.write(header.toByteArray(StandardCharsets.UTF_8))
            output.write(bytes)
            output.flush()
        } catch (_: Exception) {
            send404(output)
        }
    }

    // The HTML is read as text and re-encoded as UTF-8, so Content-Length counts bytes: "é" counts
    // as 2. Pages get no Cache-Control header, unlike the CSS and JS routes.
    private fun serveAssetHtml(output: OutputStream, assetPath: String, setCookie: Boolean = false) {
        try {
            val html = context.assets.open(assetPath).bufferedReader().use { it.readText() }
            val bytes = html.toByteArray(StandardCharsets.UTF_8)
            // The cookie carries the provider's current token. HttpOnly hides it from page
            // scripts, SameSite=Strict keeps it off cross-site requests, and Path=/ sends it to
            // every route here.
            val cookieLine = if (setCookie) {
                "Set-Cookie: $SESSION_COOKIE=${sessionTokenProvider()}; HttpOnly; SameSite=Strict; Path=/\r\n"
            } else {
                ""
            }

            val header = "HTTP/1.1 200 OK\r\n" +
                    corsHeaders() +
                    cookieLine +
                    "Content-Type: text/html; charset=utf-8\r\n" +
                    "Content-Length: ${bytes.size}\r\n" +
                    "Connection: close\r\n\r\n"

            output.write(header.toByteArray(StandardCharsets.UTF_8))
            output.write(bytes)
            output.flush()
        } catch (e: Exception) {
            send404(output)
        }
    }

    // With a valid fix, the live telemetry is reported alongside the video stats. Otherwise every
    // telemetry field is zero and the timestamp comes from the server clock. isLive needs both a
    // connected publisher and a bitrate above 0, so a connected publisher at 0 kbps reads as not
    // live.
    private fun serveC2TelemetryJson(output: OutputStream) {
        val snapshot = snapshotProvider()
        val telemetry = telemetryProvider?.invoke()
        
        // Live telemetry fields when a valid fix is available
        val jsonData = if (telemetry != null && telemetry.isValidFix) {
            """
                {
                  "source": "live_telemetry",
                  "droneId": "${escapeJson(telemetry.droneId)}",
                  "callsign": "${escapeJson(telemetry.callsign)}",
                  "lat": ${telemetry.latitude},
                  "lon": ${telemetry.longitude},
                  "alt": ${telemetry.altitude},
                  "relAlt": ${telemetry.relativeAltitude},
                  "hSpeed": ${telemetry.horizontalSpeed},
                  "vSpeed": ${telemetry.verticalSpeed},
                  "roll": ${telemetry.roll},
                  "pitch": ${telemetry.pitch},
                  "yaw": ${telemetry.yaw},
                  "battery": ${telemetry.batteryPercent},
                  "voltage": ${telemetry.batteryVoltage},
                  "gimbalPitch": ${telemetry.gimbalPitch},
                  "gimbalRoll": ${telemetry.gimbalRoll},
                  "gimbalYaw": ${telemetry.gimbalYaw},
                  "satellites": ${telemetry.satellites},
                  "gpsFix": ${telemetry.gpsFixType},
                  "fovH": ${telemetry.fovHorizontal},
                  "fovV": ${telemetry.fovVertical},
                  "bitrateKbps": ${snapshot.video.bitrateKbps},
                  "fps": ${snapshot.video.fps},
                  "codec": "${snapshot.video.codec}",
                  "isLive": ${snapshot.publisher.isConnected && snapshot.video.bitrateKbps > 0},
                  "timestamp": ${telemetry.timestampEpochMs}
                }
            """.trimIndent()
        } else {
            // No valid fix: zeroed fields with source "none"
            """
                {
                  "source": "none",
                  "droneId": "",
                  "callsign": "",
                  "lat": 0.0,
                  "lon": 0.0,
                  "alt": 0.0,
                  "relAlt": 0.0,
                  "hSpeed": 0.0,
                  "vSpeed": 0.0,
                  "roll": 0.0,
                  "pitch": 0.0,
                  "yaw": 0.0,
                  "battery": 0,
                  "voltage": 0.0,
                  "gimbalPitch": 0.0,
                  "gimbalRoll": 0.0,
                  "gimbalYaw": 0.0,
                  "satellites": 0,
                  "gpsFix": 0,
                  "fovH": 0.0,
                  "fovV": 0.0,
                  "bitrateKbps": ${snapshot.video.bitrateKbps},
                  "fps": ${snapshot.video.fps},
                  "codec": "${snapshot.video.codec}",
                  "isLive": ${snapshot.publisher.isConnected && snapshot.video.bitrateKbps > 0},
                  "timestamp": ${System.currentTimeMillis()}
                }
            """.trimIndent()
        }
        
        // Length is taken from the encoded bytes rather than the string, so multi-byte characters
        // are counted correctly; the other JSON writers do the same.
        val bytes = jsonData.toByteArray(StandardCharsets.UTF_8)
        val header = "HTTP/1.1 200 OK\r\n" +
                corsHeaders() +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\n" +
                "Connection: close\r\n\r\n"
        output.write(header.toByteArray(StandardCharsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    // A missing provider and an empty list both give "[]". Entries that are not TrackedObject are
    // written as {}, so the array keeps the provider's length. Confidence is truncated to a whole
    // percent: 0.873 becomes 87.
    private fun serveC2TargetsJson(output: OutputStream) {
        // Targets come from the optional provider; none yields an empty list
        val currentTargets = targetsProvider?.invoke() ?: emptyList()
        
        // Serialize the targets as a JSON array
        val jsonData = if (currentTargets.isEmpty()) {
            "[]"
        } else {
            currentTargets.joinToString(",", "[", "]") { t ->
                if (t is app.cyrinix.probe.telemetry.TrackedObject) {
                    """
                    {
                      "id": "TGT-${t.trackId}",
                      "className": "BOGEY",
                      "trustLevel": "${t.trustLevel.displayName}",
                      "confidence": ${(t.confidence * 100).toInt()},
                      "lat": ${t.lat},
                      "lon": ${t.lon},
                      "status": "${t.trustLevel.displayName}",
                      "lastSeen": "${t.lastAnalysisIso}"
                    }
                    """.trimIndent()
                } else {
                    "{}"
                }
            }
        }
        
        val bytes = jsonData.toByteArray(StandardCharsets.UTF_8)
        val header = "HTTP/1.1 200 OK\r\n" +
                corsHeaders() +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\n" +
                "Connection: close\r\n\r\n"
        output.write(header.toByteArray(StandardCharsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    // Backslashes are doubled before quotes are escaped; the reverse order would double the
    // backslash just added for each quote. Example: a"b\ becomes a\"b\\.
    private fun escapeJson(value: String): String {
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
    }

    // Combines three sources read at request time: the probe snapshot, MediaHub viewer counters
    // and HardwareCodecProbe capabilities. Null encoder names become empty strings.
    private fun serveStatusJson(output: OutputStream) {
        val snapshot = snapshotProvider()
        val caps = app.cyrinix.probe.media.HardwareCodecProbe.capabilities
        val jsonStr = """
            {
              "isListening": ${snapshot.server.isListening},
              "isPublishing": ${snapshot.publisher.isConnected},
              "codec": "${snapshot.video.codec}",
              "width": ${snapshot.video.width},
              "height": ${snapshot.video.height},
              "fps": ${snapshot.video.fps},
              "bitrateKbps": ${snapshot.video.bitrateKbps},
              "totalFrames": ${snapshot.video.totalFrames},
              "activeViewers": ${app.cyrinix.probe.media.MediaHub.activeViewers},
              "hevcViewers": ${app.cyrinix.probe.media.MediaHub.hevcViewers},
              "isHwTranscoderActive": ${app.cyrinix.probe.media.MediaHub.isHwTranscoderActive},
              "serverCapabilities": {
                "hasHardwareHevcEncoder": ${caps.hasHardwareHevcEncoder},
                "hasHardwareHevcDecoder": ${caps.hasHardwareHevcDecoder},
                "hasHardwareAvcEncoder": ${caps.hasHardwareAvcEncoder},
                "hevcEncoderName": "${caps.hevcEncoderName ?: ""}",
                "avcEncoderName": "${caps.avcEncoderName ?: ""}"
              }
            }
        """.trimIndent()
        val bytes = jsonStr.toByteArray(StandardCharsets.UTF_8)
        
        val header = "HTTP/1.1 200 OK\r\n" +
                corsHeaders() +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\n" +
                "Connection: close\r\n\r\n"
        output.write(header.toByteArray(StandardCharsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    // Writes the 101 handshake, applies the same mode mapping as the HTTP stream route, and hands
    // the output to the binary frame writer. It returns once that stream loop ends.
    private suspend fun handleWebSocketUpgrade(
        output: OutputStream,
        wsKey: String,
        queryParams: Map<String, String>,
        viewerId: String
    ) {
        // Compute Sec-WebSocket-Accept
        val acceptKey = computeWebSocketAccept(wsKey)
        
        // Send 101 Switching Protocols response
        val response = "HTTP/1.1 101 Switching Protocols\r\n" +
                corsHeaders() +
                "Upgrade: websocket\r\n" +
                "Connection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $acceptKey\r\n\r\n"
        output.write(response.toByteArray(StandardCharsets.UTF_8))
        output.flush()

        // Parse mode
        val modeParam = queryParams["mode"]?.lowercase() ?: "full"
        val requestedDeliveryMode = when (modeParam) {
            "idr" -> app.cyrinix.probe.media.MediaHub.DeliveryMode.TACTICAL_IDR
            "tactical" -> app.cyrinix.probe.media.MediaHub.DeliveryMode.TACTICAL_IDR
            "auto" -> app.cyrinix.probe.media.MediaHub.DeliveryMode.AUTO
            else -> app.cyrinix.probe.media.MediaHub.DeliveryMode.FULL
        }

        // Start WebSocket Raw H.264 Stream packager
        serveWebSocketH264Stream(output, viewerId, requestedDeliveryMode)
    }

    // The trimmed client key is joined with the fixed GUID the WebSocket handshake defines and
    // hashed with SHA-1. The 20-byte digest is Base64-encoded to a 28-character string, which the
    // browser checks against its own key.
    private fun computeWebSocketAccept(key: String): String {
        val magic = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        val sha1 = MessageDigest.getInstance("SHA-1")
        val input = key.trim() + magic
        val hash = sha1.digest(input.toByteArray(StandardCharsets.UTF_8))
        return Base64.getEncoder().encodeToString(hash)
    }

    /** Encodes and writes a chunk or frame in WebSocket Binary format (opcode 0x02) */
    private fun writeWebSocketFrame(output: OutputStream, payload: ByteArray) {
        // Server frames are sent unmasked, with the mask bit clear in the length byte. Lengths
        // under 126 fit in that byte, up to 65535 use marker 126 plus 2 bytes, and anything larger
        // uses 127 plus 8 big-endian bytes.
        val length = payload.size
        
        // FIN = 1, RSV = 0, Opcode = 0x02 (Binary)
        output.write(0x82)
        
        if (length < 126) {
            output.write(length)
        } else if (length <= 65535) {
            // Example: a 300-byte payload is written as 126, 0x01, 0x2C.
            output.write(126)
            output.write(length shr 8 and 0xFF)
            output.write(length and 0xFF)
        } else {
            // Example: a 70000-byte payload is written as 127, four zero bytes, then 0x00, 0x01,
            // 0x11, 0x70. The upper four bytes can stay zero because an Int size fits in 31 bits.
            output.write(127)
            // Standard 64 bit length means 4 zeroes for High 32 bits
            output.write(0)
            output.write(0)
            output.write(0)
            output.write(0)
            output.write(length shr 24 and 0xFF)
            output.write(length shr 16 and 0xFF)
            output.write(length shr 8 and 0xFF)
            output.write(length and 0xFF)
        }
        
        // Write payload
        output.write(payload)
        // Flushed per frame so the 64 KiB buffer does not hold a frame back.
        output.flush()
    }

    // Subscribes first, then sends the cached parameter sets. It passes no stream key to subscribe
    // and reads SPS/PPS without a channel argument, unlike serveH264RawStream.
    private suspend fun serveWebSocketH264Stream(
        output: OutputStream,
        viewerId: String,
        deliveryMode: app.cyrinix.probe.media.MediaHub.DeliveryMode
    ) {
        // Subscribe this viewer to MediaHub
        val recChannel = app.cyrinix.probe.media.MediaHub.subscribe(viewerId, mode = deliveryMode)

        // 1. Convey initial headers to display decoder
        val startCode = byteArrayOf(0x00, 0x00, 0x00, 0x01)
        val sps = app.cyrinix.probe.media.MediaHub.getLatestSps()
        val pps = app.cyrinix.probe.media.MediaHub.getLatestPps()
        // If either parameter set is not cached yet, no initial message is sent.
        if (sps != null && pps != null) {
            // Example with a 10-byte SPS and a 4-byte PPS: the buffer is 22 bytes, with a start
            // code at 0, the SPS at 4, a start code at 14 and the PPS at 18. Both sets go out in
            // one binary message.
            val initBuf = ByteArray(startCode.size + sps.size + startCode.size + pps.size)
            System.arraycopy(startCode, 0, initBuf, 0, startCode.size)
            System.arraycopy(sps, 0, initBuf, startCode.size, sps.size)
            System.arraycopy(startCode, 0, initBuf, startCode.size + sps.size, startCode.size)
            System.arraycopy(pps, 0, initBuf, startCode.size + sps.size + startCode.size, pps.size)
            writeWebSocketFrame(output, initBuf)
        }

        // 2. Continuous processing loop of chunk/frame entries
        try {
            // Ends when MediaHub closes the channel or when a write throws after the socket
            // closes. The exception is swallowed and the finally unsubscribes.
            for (frame in recChannel) {
                if (frame.annexBData.isNotEmpty()) {
                    writeWebSocketFrame(output, frame.annexBData)
                } else {
                    // Example: NALUs A (5 bytes) and B (3 bytes) become 00 00 00 01 A 00 00 00 01
                    // B, 16 bytes in one message. A frame with no NALUs yields an empty buffer and
                    // is skipped.
                    val annexBBuf = frame.nalus.fold(byteArrayOf()) { acc, nalu -> acc + startCode + nalu }
                    if (annexBBuf.isNotEmpty()) {
                        writeWebSocketFrame(output, annexBBuf)
                    }
                }
            }
        } catch (_: Exception) {}
        finally {
            app.cyrinix.probe.media.MediaHub.unsubscribe(viewerId)
        }
    }

    // The body has no Content-Length: bytes are written until the client disconnects or the
    // channel ends, and Connection: close marks the end of the response. X-Delivery-Mode carries
    // the enum name in lowercase, such as tactical_idr.
    private suspend fun serveH264RawStream(
        output: OutputStream,
        viewerId: String,
        deliveryMode: app.cyrinix.probe.media.MediaHub.DeliveryMode,
        actualCodec: String = "h264",
        channel: String = "/live/test"
    ) {
        // Send raw stream headers; the body is an open-ended Annex B byte stream
        val header = "HTTP/1.1 200 OK\r\n" +
                corsHeaders() +
                "Content-Type: application/octet-stream\r\n" +
                "X-Stream-Codec: $actualCodec\r\n" +
                "X-Stream-Channel: $channel\r\n" +
                "X-Delivery-Mode: ${deliveryMode.name.lowercase()}\r\n" +
                "Cache-Control: no-cache, no-store, must-revalidate\r\n" +
                "Connection: close\r\n\r\n"
        output.write(header.toByteArray(StandardCharsets.UTF_8))
        output.flush()

        // Subscribe this local player with the specified delivery mode and channel
        val recChannel = app.cyrinix.probe.media.MediaHub.subscribe(
            viewerId = viewerId, 
            mode = deliveryMode,
            streamKey = channel
        )
        val startCode = byteArrayOf(0x00, 0x00, 0x00, 0x01)

        // Until SPS/PPS have been written, each incoming frame retries the lookup. A viewer that
        // joins before parameter sets exist still receives them once they appear.
        var initSent = false

        try {
            // Send SPS/PPS immediately if already cached for this channel
            val sps = app.cyrinix.probe.media.MediaHub.getLatestSps(channel)
            val pps = app.cyrinix.probe.media.MediaHub.getLatestPps(channel)
            if (sps != null && pps != null) {
                output.write(startCode)
                output.write(sps)
                output.write(startCode)
                output.write(pps)
                output.flush()
                initSent = true
            }

            for (frame in recChannel) {
                if (!initSent) {
                    val curSps = app.cyrinix.probe.media.MediaHub.getLatestSps(channel)
                    val curPps = app.cyrinix.probe.media.MediaHub.getLatestPps(channel)
                    if (curSps != null && curPps != null) {
                        output.write(startCode)
                        output.write(curSps)
                        output.write(startCode)
                        output.write(curPps)
                        output.flush()
                        initSent = true
                    }
                }

                // Prebuilt Annex B data is written as-is, with no parameter sets prepended, even
                // on keyframes.
                if (frame.annexBData.isNotEmpty()) {
                    output.write(frame.annexBData)
                } else {
                    // Resend the latest parameter sets ahead of each keyframe
                    if (frame.isKeyframe) {
                        // Keyframe example with cached sets: start code, SPS, start code, PPS,
                        // then start code and IDR NALU. A viewer can begin decoding at such a
                        // keyframe.
                        val incomingSps = app.cyrinix.probe.media.MediaHub.getLatestSps(channel)
                        val incomingPps = app.cyrinix.probe.media.MediaHub.getLatestPps(channel)
                        if (incomingSps != null && incomingPps != null) {
                            output.write(startCode)
                            output.write(incomingSps)
                            output.write(startCode)
                            output.write(incomingPps)
                        }
                    }

                    for (nalu in frame.nalus) {
                        output.write(startCode)
                        output.write(nalu)
                    }
                }
                // One flush per frame keeps delay to a single frame instead of waiting for the
                // buffer to fill.
                output.flush()
            }
        } catch (_: Exception) {}
        finally {
            app.cyrinix.probe.media.MediaHub.unsubscribe(viewerId)
        }
    }

    // Writes MediaHub's HEVC buffers verbatim with no codec handling of its own, under a video/mp4
    // content type.
    private suspend fun serveHevcRawStream(output: OutputStream, viewerId: String) {
        // Send MP4 stream headers
        val header = "HTTP/1.1 200 OK\r\n" +
                corsHeaders() +
                "Content-Type: video/mp4\r\n" +
                "X-Stream-Codec: hevc\r\n" +
                "Cache-Control: no-cache, no-store, must-revalidate\r\n" +
                "Connection: close\r\n\r\n"
        output.write(header.toByteArray(StandardCharsets.UTF_8))
        output.flush()

        // Subscribe to the HEVC stream on MediaHub
        val recChannel = app.cyrinix.probe.media.MediaHub.subscribeHevc(viewerId)
        // When no HEVC channel is returned, the 200 headers are already sent, so the client sees
        // an empty body once handleClient closes the socket.
        if (recChannel == null) {
            return
        }
        
        try {
            for (buf in recChannel) {
                output.write(buf)
                output.flush()
            }
        } catch (_: Exception) {}
        finally {
            app.cyrinix.probe.media.MediaHub.unsubscribeHevc(viewerId)
        }
    }

    // The playlist text is fetched from LocalHlsMuxer on each request and marked uncacheable,
    // while segments may be cached for 10 seconds.
    private fun serveHlsPlaylist(output: OutputStream) {
        val m3u8Text = app.cyrinix.probe.media.LocalHlsMuxer.getPlaylistM3u8()
        val bytes = m3u8Text.toByteArray(StandardCharsets.UTF_8)
        val header = "HTTP/1.1 200 OK\r\n" +
                corsHeaders() +
                "Content-Type: application/vnd.apple.mpegurl\r\n" +
                "Content-Length: ${bytes.size}\r\n" +
                "Cache-Control: no-cache, no-store, must-revalidate\r\n" +
                "Connection: close\r\n\r\n"
        output.write(header.toByteArray(StandardCharsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    private fun serveHlsSegment(output: OutputStream, seq: Long) {
        val segmentBytes = app.cyrinix.probe.media.LocalHlsMuxer.getSegment(seq)
        // When the muxer returns null for the sequence, the client gets 404.
        if (segmentBytes != null) {
            val header = "HTTP/1.1 200 OK\r\n" +
                    corsHeaders() +
                    "Content-Type: video/mp2t\r\n" +
                    "Content-Length: ${segmentBytes.size}\r\n" +
                    "Cache-Control: public, max-age=10\r\n" +
                    "Connection: close\r\n\r\n"
            output.write(header.toByteArray(StandardCharsets.UTF_8))
            output.write(segmentBytes)
            output.flush()
        } else {
            send404(output)
        }
    }

    // The WWW-Authenticate: Bearer header names the scheme the Authorization header must use.
    private fun sendUnauthorized(output: OutputStream) {
        sendError(output, 401, "Unauthorized", extraHeader = "WWW-Authenticate: Bearer")
    }

    // Sends an error with no body and no CORS headers, so a script on another origin cannot read
    // the status. Write failures are ignored because the connection is closed right after.
    private fun sendError(
        output: OutputStream,
        code: Int,
        reason: String,
        extraHeader: String = ""
    ) {
        try {
            output.write(
                (
                    "HTTP/1.1 $code $reason\r\n" +
                        (if (extraHeader.isNotEmpty()) "$extraHeader\r\n" else "") +
                        "Content-Length: 0\r\n" +
                        "Connection: close\r\n\r\n"
                    ).toByteArray(StandardCharsets.UTF_8)
            )
            output.flush()
        } catch (_: Exception) {}
    }

    // Unlike sendError, this echoes the CORS headers, so an allowed cross-origin script can read
    // the 404.
    private fun send404(output: OutputStream) {
        try {
            output.write(
                (
                    "HTTP/1.1 404 Not Found\r\n" +
                        corsHeaders() +
                        "Content-Length: 0\r\n" +
                        "Connection: close\r\n\r\n"
                    ).toByteArray(StandardCharsets.UTF_8)
            )
            output.flush()
        } catch (_: Exception) {}
    }

    // Example: "Bearer abc " and "bearer abc" both give "abc"; "Basic abc" or a missing header
    // gives null. substring(7) skips the six letters and the space.
    private fun bearerToken(value: String?): String? =
        value?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    // Example: with name "sid", "a=1; sid=xyz; b=2" gives "xyz". Only the first '=' splits, so a
    // value containing '=' is kept whole; a missing header or cookie gives null.
    private fun parseCookie(value: String?, name: String): String? =
        value?.split(';')
            ?.asSequence()
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')

    // Compares UTF-8 bytes through MessageDigest.isEqual instead of ==. A null supplied value
    // returns false, and inputs of different lengths compare unequal.
    private fun String.constantTimeEquals(supplied: String?): Boolean {
        if (supplied == null) return false
        val expectedBytes = toByteArray(StandardCharsets.UTF_8)
        val suppliedBytes = supplied.toByteArray(StandardCharsets.UTF_8)
        return MessageDigest.isEqual(expectedBytes, suppliedBytes)
    }

    private fun isAllowedOrigin(origin: String?, hostHeader: String?): Boolean {
        if (origin == "null") return false
        if (origin.isNullOrBlank()) return true
        return try {
            val originUri = URI(origin)
            // An origin that parses but has no host, or fails to parse, is refused.
            val originHost = originUri.host ?: return false
            val requestHost = hostHeader?.substringBefore(':')
            originHost == requestHost || originHost == "localhost" || originHost == "127.0.0.1"
        } catch (_: Exception) {
            false
        }
    }

    // Shared by the Set-Cookie header in serveAssetHtml and the cookie lookup in handleClient, so
    // both use the same name.
    companion object {
        const val SESSION_COOKIE = "cyrinix_session"
    }
}
