/*
 * Connects to an RTSP server over TCP, negotiates one video track with OPTIONS, DESCRIBE, SETUP
 * and PLAY, and then reads RTP packets interleaved on the same socket, turning them into H.264
 * frames for MediaHub and the onFrameAvailable callback. start launches one IO coroutine that runs
 * runRtspSession in a loop. After a failure it retries with doubling backoff while autoReconnect
 * is set, and stop clears the running flag that both the retry loop and the session loop check.
 * Within a session, readRtspResponse parses the replies and parseSdp reads the track control URL
 * and parameter sets. Each channel-0 packet goes to the nested RtpDepacketizer, which groups
 * packets by RTP timestamp and marker bit and emits Annex B frames. Byte and frame counts, along
 * with per-second FPS and bitrate, are kept in the adapter's fields and published as
 * SourceTelemetry on state changes and once per second while streaming.
 */
package app.cyrinix.probe.adapter

import android.util.Base64
import app.cyrinix.probe.adapter.SourceAdapter.SourceState
import app.cyrinix.probe.adapter.SourceAdapter.SourceTelemetry
import app.cyrinix.probe.adapter.SourceAdapter.SourceType
import app.cyrinix.probe.media.H264NaluDemuxer
import app.cyrinix.probe.media.MediaHub
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RtspSourceAdapter(
    val rtspUrl: String,
    val connectTimeoutMs: Int = 5000,
    val readTimeoutMs: Int = 10000,
    val autoReconnect: Boolean = true
) : SourceAdapter {

    /**
     * Fixed value; it is copied into every SourceTelemetry snapshot.
     */
    override val sourceType = SourceType.RTSP_CLIENT

    /**
     * Written by start, stop and the session coroutine, and read by getState, getTelemetry and
     * isActive, so it is atomic.
     */
    private val currentState = AtomicReference(SourceState.IDLE)
    /**
     * Set by start and cleared by stop. The retry loop and the packet loop both poll it, and it is
     * how stop ends a session that is blocked in a socket read rather than suspended.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Handle to the coroutine launched by start, kept only so stop can cancel it.
     */
    private var clientJob: Job? = null

    override fun getState(): SourceState = currentState.get()

    /**
     * The frame and error callbacks run on the IO coroutine. The telemetry callback can also run
     * on the thread that calls start or stop.
     */
    override var onFrameAvailable: ((H264NaluDemuxer.H264Frame) -> Unit)? = null
    override var onTelemetryUpdated: ((SourceTelemetry) -> Unit)? = null
    override var onError: ((Throwable, String) -> Unit)? = null

    /**
     * The atomic counters may be read from any thread through getTelemetry. The plain fields below
     * are written only by the session coroutine.
     */
    private val totalBytes = AtomicLong(0)
    private val totalFrames = AtomicLong(0)
    private val reconnectCount = AtomicInteger(0)
    /**
     * Recomputed about once per second in the packet loop and left at the last value after the
     * stream ends.
     */
    private var calculatedFps = 0.0
    private var calculatedBitrateKbps = 0
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Wall-clock time of the most recent completed frame; it stays 0 until the first one.
     */
    private var lastFrameEpochMs: Long = 0

    /**
     * One instance serves the adapter's whole life. Its base timestamps and any pending NAL units
     * carry over from one session or reconnect into the next.
     */
    private val rtpDepacketizer = RtpDepacketizer()

    /**
     * Builds a snapshot from the current fields. Values from different fields may come from
     * slightly different moments, because they are read one by one.
     */
    override fun getTelemetry(): SourceTelemetry = SourceTelemetry(
            sourceType = sourceType,
            state = getState(),
            fps = calculatedFps,
            bitrateKbps = calculatedBitrateKbps,
            width = videoWidth,
            height = videoHeight,
            totalBytes = totalBytes.get(),
            totalFrames = totalFrames.get(),
            sourceUri = rtspUrl,
            codec = "H.264",
            reconnectCount = reconnectCount.get(),
            lastFrameEpochMs = lastFrameEpochMs
        )

    override fun start(scope: CoroutineScope) {
        // getAndSet makes a second start while running a no-op, so only one client coroutine
        // exists at a time.
        if (isRunning.getAndSet(true)) return

        currentState.set(SourceState.INITIALIZING)
        notifyTelemetry()

        // Each session uses blocking socket I/O, so it runs on the IO dispatcher.
        clientJob = scope.launch(Dispatchers.IO) {
            // Backoff doubles after each failure and is capped: 1000, 2000, 4000, 8000, then 10000
            // ms for every later attempt.
            var backoffDelay = 1000L
            val maxBackoff = 10000L

            // A normal return from runRtspSession comes from the server closing the stream or from
            // stop. It loops straight into a new session without a delay and without counting a
            // reconnect. After stop, this condition ends the loop.
            while (isActive && isRunning.get()) {
                try {
                    runRtspSession()
                    // Ao retornar normalmente (fim do stream), resetamos backoff
                    backoffDelay = 1000L
                } catch (e: CancellationException) {
                    // Cancellation from stop only shows up here while suspended in delay. Blocking
                    // socket reads are not interrupted by it; they end when the loop sees
                    // isRunning false or the read timeout throws.
                    break
                } catch (e: Exception) {
                    // If stop already cleared the flag, the failure came from shutting down, so it
                    // is neither reported nor retried.
                    if (isRunning.get()) {
                        currentState.set(SourceState.RECONNECTING)
                        val count = reconnectCount.incrementAndGet()
                        onError?.invoke(e, "RTSP desconectado ($rtspUrl). Tentativa de reconexão #$count em ${backoffDelay}ms...")
                        notifyTelemetry()

                        if (autoReconnect) {
                            delay(backoffDelay)
                            backoffDelay = (backoffDelay * 2).coerceAtMost(maxBackoff)
                        } else {
                            // Without autoReconnect, the first failure ends the client, and the
                            // state becomes STOPPED below.
                            break
                        }
                    } else {
                        break
                    }
                }
            }
            // Reached on every exit from the loop, so the final published state is always STOPPED.
            currentState.set(SourceState.STOPPED)
            notifyTelemetry()
        }
    }

    /**
     * Only the first stop after a start does anything. The state is set to STOPPED before the job
     * is cancelled, so getState reports it at once even while the coroutine is still finishing a
     * read.
     */
    override fun stop() {
        if (!isRunning.getAndSet(false)) return
        currentState.set(SourceState.STOPPED)
        clientJob?.cancel()
        clientJob = null
        notifyTelemetry()
    }

    /**
     * True only while running and after the socket connected. INITIALIZING and RECONNECTING count
     * as inactive.
     */
    override fun isActive(): Boolean = isRunning.get() && (getState() == SourceState.STREAMING || getState() == SourceState.CONNECTED)

    /**
     * Runs one connection from connect to close. It throws on connection, protocol or timeout
     * errors, which sends the retry loop into backoff. It returns normally when the server closes
     * the stream or isRunning becomes false.
     */
    private fun runRtspSession() {
        val uri = URI(rtspUrl)
        val host = uri.host ?: throw IllegalArgumentException("Host inválido na URL RTSP: $rtspUrl")
        // A URL without an explicit port uses 554, the standard RTSP port.
        val port = if (uri.port > 0) uri.port else 554

        val socket = Socket()
        socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
        // Every later read, including the wait for interleaved packets, throws after readTimeoutMs
        // of silence. That ends the session through the retry path.
        socket.soTimeout = readTimeoutMs
        // Turns off Nagle batching so each short request is sent as soon as it is flushed.
        socket.tcpNoDelay = true

        // The replies and the interleaved RTP after PLAY are read from this one stream, so bytes
        // that arrive with a reply stay in it.
        val rawIn = BufferedInputStream(socket.getInputStream())
        val writer = OutputStreamWriter(socket.getOutputStream())

        // Each request takes the next sequence number. TEARDOWN in the finally block reuses the
        // current value, which is the next unused one.
        var cseq = 1
        var sessionId: String = ""
        // Stays the stream URL itself when the SDP has no usable control attribute.
        var trackControlUrl = rtspUrl

        try {
            currentState.set(SourceState.CONNECTED)
            notifyTelemetry()

            // 1. OPTIONS
            sendRtspRequest(writer, "OPTIONS", rtspUrl, cseq++)
            // The OPTIONS reply is read and discarded without checking its status, so that the
            // next read starts at the DESCRIBE reply.
            readRtspResponse(rawIn)

            // 2. DESCRIBE
            sendRtspRequest(writer, "DESCRIBE", rtspUrl, cseq++, mapOf("Accept" to "application/sdp"))
            val describeResp = readRtspResponse(rawIn)
            // Any non-2xx status aborts the session through the retry path.
            if (describeResp.statusCode !in 200..299) throw IOException("DESCRIBE recusado pelo servidor RTSP: ${describeResp.statusCode}")
            val sdpBody = describeResp.body
            
            val sdpParsed = parseSdp(sdpBody, rtspUrl)
            if (sdpParsed.controlUrl.isNotEmpty()) {
                trackControlUrl = sdpParsed.controlUrl
            }
            // The parameter sets go to MediaHub only when both are present. The size comes from
            // the demuxer's metadata afterwards, and only if it has any.
            if (sdpParsed.sps != null && sdpParsed.pps != null) {
                MediaHub.updateSpsPps(sdpParsed.sps, sdpParsed.pps)
                val meta = MediaHub.demuxer.getMetadata()
                if (meta != null) {
                    videoWidth = meta.width
                    videoHeight = meta.height
                }
            }

            // 3. SETUP com Interleaved TCP
            sendRtspRequest(writer, "SETUP", trackControlUrl, cseq++, mapOf(
                "Transport" to "RTP/AVP/TCP;unicast;interleaved=0-1"
            ))
            // The client asks for RTP on channel 0 and RTCP on channel 1 of this TCP connection,
            // so no separate UDP sockets are needed.
            val setupResp = readRtspResponse(rawIn)
            if (setupResp.statusCode !in 200..299) throw IOException("SETUP recusado pelo servidor RTSP: ${setupResp.statusCode}")
            // Header keys are lowercased by readRtspResponse, so "Session" is found as "session".
            // A value like "12345678;timeout=60" yields "12345678".
            sessionId = setupResp.headers["session"]?.substringBefore(";")?.trim() ?: ""

            // 4. PLAY
            val playHeaders = mutableMapOf<String, String>()
            if (sessionId.isNotEmpty()) playHeaders["Session"] = sessionId
            playHeaders["Range"] = "npt=0.000-"
            // PLAY is sent to the stream URL rather than the track URL. Range npt=0.000- asks for
            // playback from the start.
            sendRtspRequest(writer, "PLAY", rtspUrl, cseq++, playHeaders)
            val playResp = readRtspResponse(rawIn)
            if (playResp.statusCode !in 200..299) throw IOException("PLAY recusado pelo servidor RTSP: ${playResp.statusCode}")

            currentState.set(SourceState.STREAMING)
            notifyTelemetry()

            // 5. LOOP DE DESINTERCALAÇÃO (Interleaved Loop)
            var lastMetricsTimestamp = System.currentTimeMillis()
            var bytesInLastSecond = 0L
            var framesInLastSecond = 0L

            // Reused for every interleaved header to avoid allocating one per packet.
            val headerBuffer = ByteArray(4)
            var lastKeepAlive = System.currentTimeMillis()

            while (isRunning.get()) {
                val now = System.currentTimeMillis()
                // OPTIONS KeepAlive a cada 20 segundos
                if (now - lastKeepAlive > 20000L) {
                    val keepAliveHeaders = if (sessionId.isNotEmpty()) mapOf("Session" to sessionId) else emptyMap()
                    sendRtspRequest(writer, "OPTIONS", rtspUrl, cseq++, keepAliveHeaders)
                    lastKeepAlive = now
                }

                // Ler Magic Byte '$' (0x24) ou resposta regular de texto (que ignoramos no loop de dados)
                val firstByte = rawIn.read()
                // The server closed the connection. The normal return lets the finally block send
                // TEARDOWN, and the retry loop then reconnects.
                if (firstByte == -1) break // Desconexão do servidor

                if (firstByte == 0x24) {
                    // É um pacote intercalado
                    headerBuffer[0] = 0x24
                    // Throws EOFException if the connection ends in the middle of a header, which
                    // goes to the retry path.
                    readFully(rawIn, headerBuffer, 1, 3)
                    
                    val channel = headerBuffer[1].toInt() and 0xFF
                    // The header is '$', a channel byte and a big-endian 16-bit length. For
                    // example, bytes 0x00 0x05 0xDC give channel 0 and 1500 bytes.
                    val length = ((headerBuffer[2].toInt() and 0xFF) shl 8) or (headerBuffer[3].toInt() and 0xFF)

                    // A 16-bit length can never exceed MAX_RTP_PACKET_SIZE, so only a zero length
                    // skips the read.
                    if (length in 1..MAX_RTP_PACKET_SIZE) {
                        val rtpPacketBytes = ByteArray(length)
                        // The payload is read before the channel is checked, so packets on other
                        // channels (such as RTCP on channel 1) are fully consumed. That keeps the
                        // stream positioned at the next header.
                        readFully(rawIn, rtpPacketBytes, 0, length)

                        // Canal 0 é Stream de Vídeo
                        if (channel == 0) {
                            // Byte counts include the 4-byte interleaved header.
                            totalBytes.addAndGet(length.toLong() + 4)
                            bytesInLastSecond += (length + 4)

                            // Desencapsular NALU no Depacketizador
                            val frame = rtpDepacketizer.processRtpPacket(rtpPacketBytes)
                            if (frame != null) {
                                totalFrames.incrementAndGet()
                                framesInLastSecond++
                                lastFrameEpochMs = System.currentTimeMillis()

                                // If DESCRIBE gave no size, it is taken once the demuxer has
                                // metadata, for example after buildFrame has passed it an in-band
                                // SPS.
                                if (videoWidth == 0 && MediaHub.demuxer.getMetadata() != null) {
                                    videoWidth = MediaHub.demuxer.getMetadata()!!.width
                                    videoHeight = MediaHub.demuxer.getMetadata()!!.height
                                }

                                // Encaminha ao Hub Unificado
                                MediaHub.feedDirectFrame(frame)
                                // MediaHub receives the frame before the callback does.
                                onFrameAvailable?.invoke(frame)
                            }

                            // Cálculo de métricas contínuas de FPS/Bitrate
                            if (now - lastMetricsTimestamp >= 1000) {
                                val timeDiffSec = (now - lastMetricsTimestamp) / 1000.0
                                calculatedFps = framesInLastSecond / timeDiffSec
                                calculatedBitrateKbps = ((bytesInLastSecond * 8) / (1000.0 * timeDiffSec)).toInt()
                                
                                framesInLastSecond = 0
                                bytesInLastSecond = 0
                                lastMetricsTimestamp = now
                                notifyTelemetry()
                            }
                        }
                    }
                }
            }
        } finally {
            // TEARDOWN is sent only if SETUP returned a session. Any error while writing it, as on
            // a socket the server has closed, is swallowed so the socket is always closed.
            try {
                if (sessionId.isNotEmpty()) {
                    sendRtspRequest(writer, "TEARDOWN", rtspUrl, cseq, mapOf("Session" to sessionId))
                }
            } catch (e: Exception) {}
            try { socket.close() } catch (e: Exception) {}
        }
    }

    /**
     * Writes the request line, CSeq, User-Agent, the extra headers in map order and a blank line,
     * all ending in CRLF. It then flushes so the server receives the request before the reply is
     * awaited.
     */
    private fun sendRtspRequest(writer: Writer, method: String, url: String, cseq: Int, headers: Map<String, String> = emptyMap()) {
        val requestString = buildString {
            append("$method $url RTSP/1.0\r\n")
            append("CSeq: $cseq\r\n")
            append("User-Agent: Cyrinix-Probe-RTSP/1.0\r\n")
            headers.forEach { (key, value) ->
                append("$key: $value\r\n")
            }
            append("\r\n")
        }
        writer.write(requestString)
        writer.flush()
    }

    /**
     * Header keys are stored lowercased. When a key appears more than once, the last value wins.
     */
    private data class RtspResponse(val statusCode: Int, val headers: Map<String, String>, val body: String)

    /**
     * Reads one byte at a time from the shared buffered stream, so nothing past the newline is
     * consumed and interleaved data that follows stays unread. A trailing CR is stripped. End of
     * stream returns the partial line, or null if no bytes were read.
     */
    private fun readLine(input: InputStream): String? {
        val line = java.io.ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return if (line.size() == 0) null else line.toString("UTF-8")
            if (b == '\n'.code) return line.toString("UTF-8").removeSuffix("\r")
            line.write(b)
        }
    }

    /**
     * Blank lines before the status line are skipped. The status is the second space-separated
     * token: "RTSP/1.0 404 Not Found" gives 404, while a missing or non-numeric token is treated
     * as 200. Headers are read up to the first empty line, and the body length is set by
     * Content-Length.
     */
    private fun readRtspResponse(reader: InputStream): RtspResponse {
        var line = readLine(reader)
        while (line != null && line.isEmpty()) {
            line = readLine(reader)
        }
        if (line == null) throw EOFException("Fim de stream inesperado na resposta RTSP")

        val parts = line.split(" ")
        val status = if (parts.size >= 2) parts[1].toIntOrNull() ?: 200 else 200
        
        val headers = mutableMapOf<String, String>()
        line = readLine(reader)
        while (line != null && line.isNotEmpty()) {
            val idx = line.indexOf(":")
            if (idx > 0) {
                val key = line.substring(0, idx).trim().lowercase()
                val value = line.substring(idx + 1).trim()
                headers[key] = value
            }
            line = readLine(reader)
        }

        // A missing or non-numeric Content-Length counts as 0, which gives an empty body.
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        // Bounds the body allocation: a negative value or one above 1 MB fails the session instead
        // of allocating.
        if (contentLength < 0 || contentLength > MAX_RTSP_BODY_SIZE) {
            throw IOException("Tamanho de corpo RTSP excede o limite de segurança: $contentLength bytes")
        }

        val body = if (contentLength > 0) {
            val byteBuf = ByteArray(contentLength)
            var readTotal = 0
            // If the stream ends early, the body holds only the bytes that arrived.
            while (readTotal < contentLength) {
                val r = reader.read(byteBuf, readTotal, contentLength - readTotal)
                if (r == -1) break
                readTotal += r
            }
            String(byteBuf, 0, readTotal, Charsets.UTF_8)
        } else {
            ""
        }

        return RtspResponse(status, headers, body)
    }

    /**
     * A single read may return fewer bytes than asked for, so it loops until len bytes have
     * arrived. It throws if the stream ends first.
     */
    private fun readFully(inStream: InputStream, b: ByteArray, off: Int, len: Int) {
        var n = 0
        while (n < len) {
            val count = inStream.read(b, off + n, len - n)
            if (count < 0) {
                throw EOFException("EOF alcançado antes de ler pacote completo ($n de $len bytes)")
            }
            n += count
        }
    }

    /**
     * controlUrl is empty when no usable control attribute was found. sps and pps are null when
     * absent, undecodable or too large.
     */
    private data class SdpInfo(val controlUrl: String, val sps: ByteArray?, val pps: ByteArray?)

    /**
     * Scans the SDP line by line. It keeps the last a=control seen at session level or in a video
     * section, and the last sprop-parameter-sets found on any line.
     */
    private fun parseSdp(sdp: String, baseUri: String): SdpInfo {
        var trackControl = ""
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        // Session-level lines come before any m= line; after one, only the video section's
        // control is taken, so an audio track listed later does not replace it.
        var inVideoOrSession = true

        sdp.lines().forEach { line ->
            val trimmed = line.trim()
            when {
                // Each m= line switches the section. Control attributes are taken again only after
                // an m=video line.
                trimmed.startsWith("m=") -> inVideoOrSession = trimmed.startsWith("m=video")
                trimmed.startsWith("a=control:") && inVideoOrSession -> {
                    val ctrl = trimmed.substringAfter("a=control:").trim()
                    // Absolute URLs are used as they are, and "*" means the base URL itself. A
                    // relative control is joined with one slash: a base ending in /live and
                    // "trackID=1" give /live/trackID=1.
                    trackControl = if (ctrl.startsWith("rtsp://") || ctrl.startsWith("http://")) {
                        ctrl
                    } else if (ctrl == "*") {
                        baseUri
                    } else if (baseUri.endsWith("/")) {
                        baseUri + ctrl
                    } else {
                        "$baseUri/$ctrl"
                    }
                }
                trimmed.contains("sprop-parameter-sets=") -> {
                    // The value runs up to the first ';' or space. Its comma-separated parts are
                    // Base64 parameter sets, the first taken as SPS and the second as PPS.
                    val sets = trimmed.substringAfter("sprop-parameter-sets=").substringBefore(";").substringBefore(" ").trim()
                    val parts = sets.split(",")
                    if (parts.isNotEmpty()) {
                        try {
                            val decoded = Base64.decode(parts[0], Base64.DEFAULT)
                            // Decoded sets larger than 64 KiB are ignored, and a decode error is
                            // swallowed. In both cases any value from an earlier line is kept.
                            if (decoded.size <= 65536) {
                                sps = decoded
                            }
                        } catch (e: Exception) {}
                    }
                    if (parts.size > 1) {
                        try {
                            val decoded = Base64.decode(parts[1], Base64.DEFAULT)
                            if (decoded.size <= 65536) {
                                pps = decoded
                            }
                        } catch (e: Exception) {}
                    }
                }
            }
        }
        return SdpInfo(trackControl, sps, pps)
    }

    /**
     * Builds a fresh snapshot each time, so listeners never share a mutable object with the
     * adapter.
     */
    private fun notifyTelemetry() {
        onTelemetryUpdated?.invoke(getTelemetry())
    }

    /**
     * Decapsulador de pacotes RTP (RFC 6184)
     * Agrupa múltiplos pacotes RTP de uma mesma imagem/AU em um único H264Frame
     */
    class RtpDepacketizer {
        /**
         * NAL units for the picture being assembled, without start codes. The list is handed to
         * each built frame and replaced with a new one.
         */
        private var currentFrameNalus = mutableListOf<ByteArray>()
        /**
         * True only between an FU-A start fragment and its end fragment, while fuStream holds a
         * partial NAL unit.
         */
        private var isCollectingFu = false
        private var fuNaluType = 0
        private var fuStream = java.io.ByteArrayOutputStream()
        /**
         * -1 means no packet has been seen yet. Otherwise it holds the RTP timestamp of the
         * pending picture, compared against each new packet.
         */
        private var lastTimestampRtp = -1L
        /**
         * Presentation time of the pending picture. It is used when a timestamp change closes that
         * picture.
         */
        private var pendingTimestampMs = 0L
        
        /**
         * The first packet ever processed pairs the wall clock with its RTP timestamp. All later
         * presentation times are offsets from this pair.
         */
        private var baseTimestampMs = -1L
        private var baseRtpTimestamp = -1L

        /**
         * Recomputed on every add and used to keep a pending frame within MAX_FRAME_BUFFER_SIZE.
         */
        private fun currentNalusTotalSize(): Int {
            return currentFrameNalus.sumOf { it.size }
        }

        /**
         * Returns at most one completed frame per packet, or null. A picture can end in two ways:
         * a new RTP timestamp closes the previous one, or the marker bit closes the current one.
         */
        fun processRtpPacket(rtpBytes: ByteArray): H264NaluDemuxer.H264Frame? {
            // 12 bytes is the fixed RTP header. The payload is taken to start right after it.
            if (rtpBytes.size < 12) return null

            val bb = java.nio.ByteBuffer.wrap(rtpBytes)
            val v_p_x_cc = bb.get().toInt() and 0xFF
            val m_pt = bb.get().toInt() and 0xFF
            val seq = bb.short.toInt() and 0xFFFF
            // Masked to read the 32-bit field as unsigned.
            val timestampRtp = bb.int.toLong() and 0xFFFFFFFF
            val ssrc = bb.int

            val markerBit = (m_pt and 0x80) != 0
            
            // Índice inicial da carga útil
            var payloadStart = 12
            // A header-only packet returns before any state changes, so it neither closes nor
            // extends a frame.
            if (rtpBytes.size <= payloadStart) return null
            val payloadSize = rtpBytes.size - payloadStart

            val naluHeader = rtpBytes[payloadStart].toInt() and 0xFF
            val naluTypeHeader = naluHeader and 0x1F

            // Calculando o Timestamp de Apresentação em milissegundos (Base de conversão 90kHz)
            if (baseTimestampMs < 0) {
                baseTimestampMs = System.currentTimeMillis()
                baseRtpTimestamp = timestampRtp
            }
            // RTP video uses a 90 kHz clock, so dividing by 90 gives ms: a difference of 3000
            // ticks is 33 ms. A timestamp behind the base gives a negative value, which is clamped
            // to 0.
            val relativeMs = ((timestampRtp - baseRtpTimestamp) / 90.0).toLong().coerceAtLeast(0L)
            val frameTimestampMs = baseTimestampMs + relativeMs

            // A changed RTP timestamp starts a new picture: the pending frame ends, at its own
            // timestamp, before this packet's NAL units are added.
            var finished: H264NaluDemuxer.H264Frame? = null
            // The -1 check keeps the very first packet from closing a frame.
            if (lastTimestampRtp != -1L && lastTimestampRtp != timestampRtp && currentFrameNalus.isNotEmpty()) {
                finished = buildFrame(currentFrameNalus, pendingTimestampMs)
                // A fresh list is assigned rather than clearing this one, because buildFrame
                // hands the same list to the frame as nalus.
                currentFrameNalus = mutableListOf()
            }
            lastTimestampRtp = timestampRtp
            pendingTimestampMs = frameTimestampMs

            // Types 1-23 are single NALUs, 24 is STAP-A and 28 is FU-A. Any other type adds
            // nothing but still goes through the marker check below.
            when (naluTypeHeader) {
                in 1..23 -> {
                    // NALU Única
                    if (payloadSize in 1..MAX_FRAME_BUFFER_SIZE) {
                        val nalu = ByteArray(payloadSize)
                        System.arraycopy(rtpBytes, payloadStart, nalu, 0, payloadSize)
                        if (currentNalusTotalSize() + payloadSize <= MAX_FRAME_BUFFER_SIZE) {
                            currentFrameNalus.add(nalu)
                        } else {
                            // If adding this unit would pass the limit, everything collected for
                            // the picture is discarded, and this unit is dropped with it.
                            currentFrameNalus.clear()
                        }
                    }
                }
                24 -> {
                    // STAP-A (Single-Time Aggregation Packet)
                    var currentOffset = payloadStart + 1
                    while (currentOffset + 2 <= rtpBytes.size) {
                        val naluSize = ((rtpBytes[currentOffset].toInt() and 0xFF) shl 8) or
                                (rtpBytes[currentOffset + 1].toInt() and 0xFF)
                        currentOffset += 2
                        // A zero size or a unit that runs past the packet stops parsing of this
                        // packet. Units already added remain.
                        if (naluSize !in 1..MAX_FRAME_BUFFER_SIZE || currentOffset + naluSize > rtpBytes.size) break
                        
                        val nalu = ByteArray(naluSize)
                        System.arraycopy(rtpBytes, currentOffset, nalu, 0, naluSize)
                        if (currentNalusTotalSize() + naluSize <= MAX_FRAME_BUFFER_SIZE) {
                            currentFrameNalus.add(nalu)
                        } else {
                            currentFrameNalus.clear()
                        }
                        currentOffset += naluSize
                    }
                }
                28 -> {
                    // FU-A (Fragmentation Unit A)
                    if (payloadSize < 2) return finished

                    val fuIndicator = rtpBytes[payloadStart].toInt() and 0xFF
                    val fuHeader = rtpBytes[payloadStart + 1].toInt() and 0xFF

                    val isStart = (fuHeader and 0x80) != 0
                    val isEnd = (fuHeader and 0x40) != 0
                    val naluType = fuHeader and 0x1F

                    // A start fragment discards any unfinished fragment and begins a new NAL unit.
                    if (isStart) {
                        fuStream.reset()
                        // Reconstrói o byte de header da NALU original (NRI bits + type)
                        val reconstructedHeader = (fuIndicator and 0xE0) or naluType
                        fuStream.write(reconstructedHeader)
                        
                        if (payloadSize - 2 <= MAX_FRAME_BUFFER_SIZE) {
                            fuStream.write(rtpBytes, payloadStart + 2, payloadSize - 2)
                            isCollectingFu = true
                        } else {
                            fuStream.reset()
                            isCollectingFu = false
                        }
                    } else if (isCollectingFu) {
                        if (fuStream.size() + (payloadSize - 2) <= MAX_FRAME_BUFFER_SIZE) {
                            fuStream.write(rtpBytes, payloadStart + 2, payloadSize - 2)
                            
                            // The NAL unit is complete only when the end fragment arrives.
                            if (isEnd) {
                                val fuNalu = fuStream.toByteArray()
                                if (currentNalusTotalSize() + fuNalu.size <= MAX_FRAME_BUFFER_SIZE) {
                                    currentFrameNalus.add(fuNalu)
                                } else {
                                    currentFrameNalus.clear()
                                }
                                fuStream.reset()
                                isCollectingFu = false
                            }
                        } else {
                            // A fragment that would push the unit past the limit discards the
                            // whole partial unit.
                            fuStream.reset()
                            isCollectingFu = false
                        }
                    }
                }
            }

            // The marker bit ends the frame after this packet's NAL units are added. A frame just
            // ended by a timestamp change is returned first; this one then ends at the next change.
            if (markerBit && finished == null && currentFrameNalus.isNotEmpty()) {
                finished = buildFrame(currentFrameNalus, frameTimestampMs)
                currentFrameNalus = mutableListOf()
            }

            return finished
        }

        /**
         * Writes each NAL unit after H264NaluDemuxer.START_CODE to form Annex B data. The frame is
         * marked as a keyframe if any unit is an IDR slice (type 5) or an SPS (type 7).
         */
        private fun buildFrame(nalus: List<ByteArray>, timestampMs: Long): H264NaluDemuxer.H264Frame {
            var isKey = false
            val annexBStream = java.io.ByteArrayOutputStream()

            for (nalu in nalus) {
                // Empty or oversized units are left out of annexBData but stay in the nalus list
                // that is passed in.
                if (nalu.isEmpty() || nalu.size > MAX_FRAME_BUFFER_SIZE) continue
                val type = nalu[0].toInt() and 0x1F
                if (type == 5 || type == 7) {
                    isKey = true
                }

                // Verifica se o Demuxer já tem SPS/PPS cacheados; se não, preenche para extrair metadados
                if (type == 7 && MediaHub.demuxer.getCachedSps() == null) {
                    MediaHub.demuxer.setParameters(nalu, MediaHub.latestPps ?: ByteArray(0))
                } else if (type == 8 && MediaHub.demuxer.getCachedPps() == null) {
                    MediaHub.demuxer.setParameters(MediaHub.latestSps ?: ByteArray(0), nalu)
                }

                annexBStream.write(H264NaluDemuxer.START_CODE)
                annexBStream.write(nalu)
            }

            return H264NaluDemuxer.H264Frame(
                isKeyframe = isKey,
                timestampMs = timestampMs,
                nalus = nalus,
                annexBData = annexBStream.toByteArray()
            )
        }
    }
    companion object {
        /**
         * Limits readRtspResponse body allocation to 1 MB.
         */
        const val MAX_RTSP_BODY_SIZE = 1024 * 1024 // 1MB
        /**
         * Limits the total size of one frame's NAL units and of each FU-A reassembly to 8 MB.
         */
        const val MAX_FRAME_BUFFER_SIZE = 8 * 1024 * 1024 // 8MB limit
        /**
         * Equals the largest value of the 16-bit interleaved length field.
         */
        const val MAX_RTP_PACKET_SIZE = 65535
    }
}
